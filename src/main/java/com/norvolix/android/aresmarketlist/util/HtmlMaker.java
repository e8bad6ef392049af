/*
 * Builds a small HTML report by appending tags and text to a buffer in call order. On getHtml, the
 * buffer is wrapped in a fixed document header and footer. Callers must pair each start call with
 * its end call themselves, since nothing checks nesting.
 */
package com.norvolix.android.aresmarketlist.util;

public class HtmlMaker {

    private static final String START_HTML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
            "<HTML><HEAD><META http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><TITLE>Report</TITLE></HEAD>" +
            "<BODY style=\"background: -webkit-gradient(linear, left top, left bottom, color-stop(0%,#f0f3fa), color-stop(100%,#cbced4));\" >";
    private static final String END_HTML = "</BODY></HTML>";

    private StringBuilder _str;

    public HtmlMaker() {
        _str = new StringBuilder();
    }

    /**
     * Text goes in as is, with no escaping, so any markup in it is kept.
     */
    public void insertText(String text) {
        _str.append(text);
    }

    public void newLine() {
        _str.append("<BR />");
    }

    public void startTable() {
        this.startTable("");
    }

    public void startTable(String options) {
        // Blank or whitespace-only options give a bare tag; otherwise the options go in untrimmed,
        // so "border=1" gives <TABLE border=1>.
        _str.append(options.trim().isEmpty() ? "<TABLE>" : "<TABLE " + options + ">");
    }

    public void endTable() {
        _str.append("</TABLE>");
    }

    public void startTableRow() {
        _str.append("<TR>");
    }

    public void endTableRow() {
        _str.append("</TR>");
    }

    public void startTableCol() {
        this.startTableCol("");
    }

    public void startTableCol(String options) {
        _str.append(options.trim().isEmpty() ? "<TD>" : "<TD " + options + ">");
    }

    public void endTableCol() {
        _str.append("</TD>");
    }

    /**
     * Does not clear the buffer, so repeated calls return the same report plus anything added
     * since.
     */
    public String getHtml() {
        return START_HTML + _str.toString() + END_HTML;
    }
}
