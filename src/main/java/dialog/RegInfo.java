package dialog;

/**
 * Registration details that may go with a command. Every caller passes null, so it holds nothing.
 */
public class RegInfo {
}
