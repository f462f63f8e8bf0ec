/*
 * Status values the SDK logs, each with a numeric code string and an English and a Japanese
 * message. getMessage picks one of the two from a language setting shared by all constants, and
 * SdkLogger prints the code followed by that message.
 */
package jp.co.fentetia.sdk.internal;

/**********************************************************
 * internal const
 **********************************************************/
enum SdkStatus {

	// error code for normal status
	SANDBOX("101", "SDK is in USE_SANDBOX mode", "このアプリはサンドボックス(テスト)モードで実行中です。"),

	// error code for initialize
	ERROR_NOT_SERVICE("300", "Not Service context", "Service Contextに誤りがあります。"),
	ERROR_CONTEXT("301", "Context is null", "Activity Contextが設定されていません。"),
	ERROR_NOT_ACTIVITY("302", "Not activity context", "Activity Contextに誤りがあります。"),

	// error code for request
	ERROR_NO_INTERNET("203", "No internet access", "インターネットの接続に失敗しました。"),
	ERROR_REQ_IO("304", "Request failed IO", "サーバーへの接続は失敗しました。"),
	ERROR_REQ_TIMEOUT("305", "Request timed out", "サーバーへの接続がタイムアウトになりました。"),
	ERROR_RESPONSE_READ("306", "Failed to read response", "サーバーとの通信で問題が発生しました。"),
	ERROR_RESPONSE_PARSE("307", "Failed to parse json response", "サーバーとの通信で問題が発生しました。"),
	ERROR_RESPONSE_CODE("308", "Response code is not 200", "サーバーとの通信で問題が発生しました。"),

	// error code for parameter
	ERROR_UID("309", "UID is null", "UIDが設定されていません。"),
	ERROR_APP_TOKEN("310", "APP_TOKEN is null", "APP_TOKENが設定されていません。"),
	ERROR_PROGRAM_CODE("311", "PROGRAM_CODE is null", "PROGRAM_CODEが設定されていません。"),
	ERROR_AUTHENTICATE("312", "Failed to authenticate", "認証エラーが発生しました。"),

	// error code for IO
	ERROR_FILE_OPEN("313", "Failed to open file", "Failed to open file"),
	ERROR_FILE_READ("314", "Failed to read file", "Failed to read file"),
	ERROR_FILE_WRITE("315", "Failed to write file", "Failed to write file"),
	ERROR_FILE_CLOSE("316", "Failed to close file", "Failed to close file"),

	// error code for cv action
	ERROR_NOTICE_RESPONSE("208", "cvAction response code is not 200", "サーバーとの通信で問題が発生しました。"),
	ERROR_NOTICE_URL_INVALID("209", "cvAction is invalid", "cvActionに誤りがあります。")

	;

	// 0: English messages, otherwise Japanese messages
	private static int language;

	private String code;
	private String englishMessage;
	private String japaneseMessage;

	private SdkStatus(String code, String englishMessage, String japaneseMessage) {
		this.code = code;
		this.englishMessage = englishMessage;
		this.japaneseMessage = japaneseMessage;
		// Each constant's constructor sets the shared language to 1. After class initialization,
		// messages are therefore Japanese until setLanguage(0) is called.
		setLanguage(1);
	}

	static void setLanguage(int lang) {
		language = lang;
	}

	String getCode() {
		return code;
	}

	String getMessage() {
		// Any value other than 0 selects Japanese; for example, setLanguage(2) also gives the
		// Japanese message.
		return (language == 0) ? englishMessage : japaneseMessage;
	}
}
