package dialog;
import static com.elronix.softphonelib.SoftPhoneApplication.bActivityActive;
import static com.elronix.softphonelib.SoftPhoneApplication.bContactsFocus;
import static com.elronix.softphonelib.SoftPhoneApplication.bFirstStart;
import static com.elronix.softphonelib.SoftPhoneApplication.bLog;
import static com.elronix.softphonelib.SoftPhoneApplication.bLog4;
import static com.elronix.softphonelib.SoftPhoneApplication.bMessagesFocus;

import android.util.Log;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.StatusLine;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import org.json.JSONObject;

/**
 * Carries the softphone's WebSocket link to the server; the socket, its listener and the server
 * identifiers it learns are kept here.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable {

	private SoftPhoneActivity softphoneDiaActivity;

	private WebSocket ws;
	/**
	 * Static so other screens can read it; only the state callbacks below set it, and only OPEN
	 * sets it true.
	 */
	public static boolean bWebSocketConnected = false;
	public static boolean bPbxSocketConnected = false;
	public  static String sSystemInfo;

	public static boolean bLoadChat;
	public static boolean bLoadChatCount;
	/**
	 * -1 until chat is found supported; the first reply then sets it to 0 along with both load
	 * flags.
	 */
	public static int iLoadChatMembers = -1;
	/**
	 * One fair permit, so readWebsocket and readWebsocketChat never run at the same time and
	 * waiting messages are handled in arrival order.
	 */
	public static Semaphore chatsem = new Semaphore(1, true);

	public String pbxidx;
	public String versidx;

	private class WSThread implements Runnable {
		private JsonParser parser;
		/**
		 * Text held back while a JSON reply is split over several messages; null when nothing is
		 * pending.
		 */
		String sSplitJSON;
		/**
		 * Cleared by the first reply after connecting, so that reply's identifiers are taken
		 * before any request reply is handed on.
		 */
		boolean bWaitRx;

		/**
		 * Synchronized so two callers cannot each build a socket into ws. With no address
		 * configured it returns without creating one.
		 */
		private synchronized void startWebsocket() {
			String ipaddr = SoftPhoneApplication.getAppContext().getIpAddr1();
			if (ipaddr == null || ipaddr.isEmpty()) {
				return;
			}

			try {
				// Create a WebSocket factory and set 5000 milliseconds as a timeout
				// value for socket connection.
				WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);
				String wssurl;
				wssurl = "wss://".concat(SoftPhoneApplication.getAppContext().getIpAddr1()).concat("/MDS_WS_AJAX");
				if (bLog4) {
					Log.e("SoftphoneDialog", "wss url " + wssurl);
				}
				ws = factory.createSocket(wssurl);
				// Register a listener to receive WebSocket events.
				ws.addListener(new WebSocketAdapter() {

					// Received a text message; it may hold several replies, each closed by "wsAjaxEnd".
					@Override
					public void onTextMessage(WebSocket websocket, String message) throws Exception {
						String sSplMsg = message;

						int iStart = 0;
						String sSrchStr = "\"wsAjaxEnd\"";
						int iFind;
						boolean doneSplit = false;
						// Each piece ends at the first "}" after a "wsAjaxEnd" marker, e.g.
						// {"a":1,"wsAjaxEnd":1}{"b":2,"wsAjaxEnd":1} gives two calls. Text after
						// the last marker, or with no marker, goes through whole and may be the
						// start of a split reply.
						while (sSplMsg.length() > 0) {
							doneSplit = false;
							iFind = sSplMsg.indexOf(sSrchStr);
							if (iFind != -1) {
								iStart = iFind;
								iFind = sSplMsg.indexOf("}", iStart);
								if (iFind != -1) {
									String submsg = sSplMsg.substring(0, iFind+1);
									OnTextSubMessage(submsg);
									sSplMsg = sSplMsg.substring(iFind+1);
									doneSplit = true;
								}
							}

							if (!doneSplit) {
								OnTextSubMessage(sSplMsg);
								sSplMsg = "";
							}
						}
					}

					// Parses one reply, collects split replies until they parse, then routes them
					// by ajaxReqID. While spgidx is null, the message is first read as the
					// server's identification.
					void OnTextSubMessage(String message) {
						boolean bNotJSON = true;
						int iReqID = -1;
						JSONObject obj = null;

						if (bLog4) {
							Log.e("WEBS", "onTextMessage " + message);
							DBG_LOG("onTextMessage " + message);
						}

						// First reply after connecting carries the server identifiers
						if (SoftPhoneApplication.spgidx == null) {
							bWaitRx = false;

							try {
								JsonObject jsonobj = parser.parse(message).getAsJsonObject();
								SoftPhoneApplication.spgidx = jsonobj.get("spgIdx").getAsString();
								pbxidx = jsonobj.get("pbxIdx").getAsString();
								versidx = jsonobj.get("softwareVersion").getAsString();
								if (SoftPhoneApplication.spgidx.equals("0") && pbxidx.equals("0")) {
									Log.e("WEBS", "Failed to get spgidx " + jsonobj);
									DBG_LOG("Failed to get spgidx " + jsonobj);
								}

								// Without featureVersion, chatRev stays -1, so chat counts as
								// unsupported below.
								int wsRev;
								int chatRev = -1;
								try {
									JsonObject jsonobj1 = jsonobj.get("featureVersion").getAsJsonObject();
									chatRev = jsonobj1.get("chat").getAsInt();
									wsRev = jsonobj1.get("wsCommand").getAsInt();

								} catch (Exception ex) {
									Log.e("WEBS", "got JSON exc no obj2 " + ex+" msg ("+message+")");
									DBG_LOG("got JSON exc no obj2 " + ex+" msg ("+message+")");
									wsRev = 1;
								}

								// Set only once per process and built before the dots are stripped
								// from versidx.
								if (sSystemInfo == null) {
									sSystemInfo = "(" + SoftPhoneApplication.getAppContext().getAppVersion() + ", " + versidx + ")";
								}

								// Dots are removed so the version compares as an integer, e.g.
								// "2.20.19" becomes 22019, which enables System Details. A
								// non-numeric version throws, and the catch below resets the
								// identifiers.
								if (versidx != null) {
									versidx = versidx.replace(".", "");
								}

								if (bLog || bLog4) {
									Log.e("WEBS", "spgIdx " + SoftPhoneApplication.spgidx);
									Log.e("WEBS", "pbxIdx " + pbxidx);
									Log.e("WEBS", "versIdx " + versidx);

									Log.e("WEBS", "chatRev " + chatRev);

									DBG_LOG("spgIdx " + SoftPhoneApplication.spgidx);
									DBG_LOG("pbxIdx " + pbxidx);
									DBG_LOG("versIdx " + versidx);
									DBG_LOG("wsRev " + wsRev);
									DBG_LOG("chatRev " + chatRev);
								}

								if (Integer.parseInt(versidx) > 21500) {
									Log.e("WEBS", "Contact Pics supported");
									DBG_LOG("Contact Pics supported");
									SoftPhoneApplication.bContactPicSupport =true;
								}

								if (Integer.parseInt(versidx) > 21897) {
									Log.e("WEBS", "MSN Select supported");
									DBG_LOG("MSN Select supported");
									SoftPhoneApplication.bMSNSupport =true;
								}

								if (Integer.parseInt(versidx) >= 22019) {
									Log.e("WEBS", "Support for System Details");
									DBG_LOG("Support for System Details");
									SoftPhoneApplication.bSystemDetailsSupport = true;
								} else {
									Log.e("WEBS", "No support for System Details");
									DBG_LOG("No support for System Details");
								}

								// has PBX socket been connected to
								if (bPbxSocketConnected) {
									boolean bUpdateMenu = false;
									// The stored chat flag decides what happens. If it already
									// matches the server, chat loads now; if not, the flag is
									// saved and the app restarts, so a restart happens only when
									// support changes.
									if (SoftPhoneApplication.bChatEnable &&
											(Integer.parseInt(versidx) >= 22077) &&
											(SoftPhoneActivity.memoryClass > SoftPhoneActivity.memoryChatLimit) &&
											(chatRev == 1)) {
										if (SoftPhoneApplication.bChatSupport) {
											Log.e("WEBS", "Chat supported");
											DBG_LOG("Chat supported");
											bLoadChatCount = true;
											bLoadChat = true;
											iLoadChatMembers = 0;
											bUpdateMenu = true;
										} else {
											SoftPhoneApplication.bChatSupport = true;
											SoftPhoneApplication.getAppContext().setChatSupport(SoftPhoneApplication.bChatSupport);
											Log.e("WEBS", "Chat supported - restart");
											DBG_LOG("Chat supported - restart");
											softphoneDiaActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													softphoneDiaActivity.restartApp();
												}
											});
										}
									} else {
										if (SoftPhoneApplication.bChatSupport) {
											SoftPhoneApplication.bChatSupport = false;
											SoftPhoneApplication.getAppContext().setChatSupport(SoftPhoneApplication.bChatSupport);
											Log.e("WEBS", "Chat not supported - restart");
											DBG_LOG("Chat not supported - restart");
											softphoneDiaActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													softphoneDiaActivity.restartApp();
												}
											});
										} else {
											Log.e("WEBS", "Chat not supported");
											DBG_LOG("Chat not supported");
										}
									}

									// Refresh the options menu now that chat is available
									if (bUpdateMenu) {
										if (softphoneDiaActivity != null) {
											softphoneDiaActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (SoftPhoneActivity.myToolbar != null) {
														softphoneDiaActivity.invalidateOptionsMenu();
													}
												}
											});
										}
									}
								}
							} catch (Exception ex) {
								// Resetting spgidx makes the next message be read as the server's
								// identification again.
								Log.e("WEBS", "got JSON exc " + ex+" msg ("+message+")");
								DBG_LOG("got JSON exc " + ex);
								SoftPhoneApplication.spgidx = null;
								pbxidx = null;
								versidx = null;
							}
						}

						// The identification message, once read, also reaches this point and is
						// parsed and routed like any other reply.
						if (SoftPhoneApplication.spgidx != null) {
							if (sSplitJSON == null) {
								try {
									obj = new JSONObject(message);
									bNotJSON = false;
								} catch (Exception ex) {
									// With spaces removed, a reply whose wsAjax value is empty is
									// dropped rather than kept as the start of a split reply.
									if (message.replace(" ","").startsWith("{\"wsAjax\":,\"ajaxReqID\":")) {
										if (bLog || bLog4) {
											Log.e("WEBS", "got JSON exc NOnullSplit " + ex);
											DBG_LOG("got JSON exc NOnullSplit " + ex);
										}
									} else {
										if (bLog || bLog4) {
											Log.e("WEBS", "got JSON exc nullSplit " + ex);
											DBG_LOG("got JSON exc nullSplit " + ex);
										}
										// keep the start of a message split over several frames
										sSplitJSON = message;
									}
									bNotJSON = true;
								}
							} else {
								try {
									// Every later message is appended until the whole text parses.
									// A broken start is never dropped here, so it keeps growing.
									String sTestJSON = sSplitJSON.concat(message);
									if (bLog || bLog4) {
										Log.e("WEBS", "json try len " + sTestJSON.length());
										Log.e("WEBS", " " + sTestJSON);

										DBG_LOG("json try len " + sTestJSON.length());
										DBG_LOG(" " + sTestJSON);
									}
									obj = new JSONObject(sTestJSON);
									bNotJSON = false;
								} catch (Exception ex) {
									if (bLog || bLog4) {
										Log.e("WEBS", "got JSON exc Split " + ex);
										DBG_LOG("got JSON exc Split " + ex);
									}
									sSplitJSON = sSplitJSON.concat(message);
									bNotJSON = true;
								}
							}
						}

						if (!bNotJSON) {

							// remove concatted message
							if (sSplitJSON != null) {
								sSplitJSON = null;
							}

							try {
								if (obj.has("ajaxReqID")) {
									iReqID = obj.getInt("ajaxReqID");
								} else {
									iReqID = -1;
								}
							} catch (Exception exid) {
								iReqID = -1;
								if (bLog4) {
                                    Log.e("WEBS", "no ajaxReqID");
									DBG_LOG("no ajaxReqID");
                                }
							}

							// While waiting, replies with a request id go to readWebsocket and the
							// rest go to chat. Otherwise only replies without an id are handled,
							// and those with an id are ignored.
							if (bWaitRx) {
								if (iReqID != -1) {
									try {
										// If acquire is interrupted, the reply is skipped and no
										// permit is held.
										chatsem.acquire();
										readWebsocket(iReqID, obj);
										chatsem.release();
									} catch (InterruptedException ex) {
										Log.e("SoftphoneDialog", "Chat exception");
									}
								} else {
									try {
										chatsem.acquire();
										readWebsocketChat(obj);
										chatsem.release();
									} catch (InterruptedException ex) {
										Log.e("SoftphoneDialog", "Chat exception");
									}
								}
							} else {
								if (iReqID == -1) {
									try {
										chatsem.acquire();
										readWebsocketChat(obj);
										chatsem.release();
									} catch (InterruptedException ex) {
										Log.e("SoftphoneDialog", "Chat exception");
									}
								}
							}

							// checkWebsocket runs only after the identification step has cleared
							// bWaitRx.
							if (!bWaitRx) {
								checkWebsocket();
							}
						}
					}

					@Override
					public void onStateChanged(final WebSocket websocket, WebSocketState newState) throws Exception {
						if (newState == WebSocketState.CREATED)  {
							if (bLog4) {
								Log.e("WEBS", "websocket CREATED");
							}
						} else if (newState == WebSocketState.CONNECTING) {
							if (bLog4) {
								Log.e("WEBS", "websocket CONNECTING");
							}

							bWebSocketConnected = false;
						} else if (newState == WebSocketState.OPEN)  {
							if (bLog || bLog4) {
								Log.e("WEBS", "websocket OPEN");
							}

							if (softphoneDiaActivity != null) {
								softphoneDiaActivity.unStopApp();
							}
							bWebSocketConnected = true;
						} else if (newState == WebSocketState.CLOSING)  {
							if (bLog4) {
								Log.e("WEBS", "websocket CLOSING");
							}

							bWebSocketConnected = false;
						} else if (newState == WebSocketState.CLOSED)  {
							if (bLog || bLog4) {
								Log.e("WEBS", "websocket CLOSED");
							}

							// Dropping the socket lets a later startWebsocket build a fresh one.
							ws = null;
							// The app is stopped on close only when no screen or first-start flag
							// still needs it.
							if (!(bActivityActive |
									bFirstStart |
									bMessagesFocus |
									bContactsFocus |
									bContactsFocus)) {
								if (softphoneDiaActivity != null) {
									softphoneDiaActivity.stopApp();
								}
							}
							bWebSocketConnected = false;
						} else
							Log.e("WEBS", "websocket bad state "+newState);
					}

					@Override
					public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
						if (bLog4) {
							Log.e("WEBS","onConnected");
						}
						String username = SoftPhoneApplication.getAppContext().getRegName();
						String password = SoftPhoneApplication.getAppContext().getRegPin();
						String pbxname = SoftPhoneApplication.getAppContext().getIpAddr1();
						// The PBX name is the host up to its first dot, e.g. "abc.def" gives
						// "abc". A getPbxName2 value longer than one character replaces it.
						pbxname = (String) pbxname.subSequence(0,pbxname.indexOf('.'));
						if (SoftPhoneApplication.getAppContext().getPbxName2().length() > 1) {
							pbxname = SoftPhoneApplication.getAppContext().getPbxName2();
						}
						if (username!=null && password!=null && pbxname!=null) {
							// Login is sent as wsCommand 0 with ajaxReqID 0, right after the
							// handshake completes.
							String jsoncmd = "{\"ajaxData\":{\"wsCommand\":0,\"wsParams\":{\"pbxName\":\"" + pbxname
									+ "\",\"username\":\"" + username + "\",\"password\":\"" + password
									+ "\"}},\"ajaxReqID\":0}";
							wsSendStr(jsoncmd);
						} else {
							Log.e("sendText ","could not get name and password");
						}
					}

					@Override
					public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS","onConnectError");
						}
					}

					@Override
					public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS","onDisconnected");
						}
					}

					@Override
					public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

					@Override
					public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

					@Override
					public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

					@Override
				  	public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

					@Override
					public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

					@Override
					public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {
					}

				  	@Override
				  	public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

				  	@Override
				  	public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
					}

					@Override
					public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
						if (bLog4) {
							Log.e("WEBS", "onCloseFrame");
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						// Clearing spgidx makes the first reply on the next connection be read as
						// the server's identification. Every error callback below repeats this
						// reset.
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

					@Override
					public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

					@Override
					public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
						if (bLog || bLog4) {
					   		Log.e("WEBS", "onFrameError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

					@Override
					public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onMessageError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

				  	@Override
				  	public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onMessageDecompressionError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

					@Override
				  	public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onTextMessageError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

					@Override
					public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onSendError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

				  	@Override
				  	public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onUnexpectedError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

				  	@Override
				  	public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "handleCallbackError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}
				});
			} catch (Exception ex) {
				Log.e("WEBS", "WS got exca "+ ex);
				DBG_LOG("WS got exca "+ ex);

				System.err.println(ex);
				// A failure while building the socket or its listener ends the whole process.
				System.exit(1);
			}

			try {
				// Connect to the server and perform an opening handshake.
				// This method blocks until the opening handshake is finished.
				ws.connect();
			} catch (final OpeningHandshakeException e) {
				if (bLog4) {
					Log.e("WEBS","OpeningHandshakeException");
				}

				// A violation against the WebSocket protocol was detected
				// during the opening handshake.

				// Status line.
				StatusLine sl = e.getStatusLine();
				System.out.println("=== Status Line ===");
				System.out.format("HTTP Version  = %s\n", sl.getHttpVersion());
				System.out.format("Status Code   = %d\n", sl.getStatusCode());
				System.out.format("Reason Phrase = %s\n", sl.getReasonPhrase());

				// HTTP headers.
				Map<String, List<String>> headers = e.getHeaders();
				System.out.println("=== HTTP Headers ===");
				for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
					// Header name.
					String name = entry.getKey();

					// Values of the header.
					List<String> values = entry.getValue();

					if (values == null || values.size() == 0) {
						// Print the name only.
						System.out.println(name);
						continue;
					}

					for (String value : values) {
						// Print the pair of the name and the value.
						System.out.format("%s: %s\n", name, value);
					}
				}
				// Handshake failures and other connection failures both end in wsExceptionCheck.
				wsExceptionCheck();
			} catch (final WebSocketException e) {
				// Failed to establish a WebSocket connection.
				if (bLog4) {
					Log.e("WEBS","WebSocketException");
				}

				wsExceptionCheck();
			}
		}
	}
}
