package dialog;

/**
 * Takes the numbered commands of the UI and of the local API (SoftphoneDialog.doCommand).
 */
public interface Commandable {

	int doCommand(int command, RegInfo ri);
}
