package org.evdevia.httputils.msg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.evdevia.httputils.util.StackTraceTools;

/**
 * Toplevel HTTPMessage Bean. This data structure can be imported/exported
 * conforming to the HTTP protocol.
 * 
 */
public abstract class HTTPMessage {

	protected String startline = "";
	protected Properties headerFields = null;
	protected String textbody = "";
	protected byte[] binbody = null;
	protected boolean haveBinaryBody = false;

	protected Logger logger = null;

	
	/**
	 * Create an empty HTTPMessage
	 */
	public HTTPMessage() {
		super();
		headerFields = new Properties();
		textbody = "";
		haveBinaryBody = false;
		binbody = new byte[0];
		logger = Logger.getRootLogger();
	}

	
	/**
	 * Gets a header field.
	 * 
	 * @param name Name of the header field
	 * @return Value of the header field, null if not existing.
	 */
	public String getHeaderField(String name) {
		return headerFields.getProperty(storedName(name));
	}

	/**
	 * Gets a header field, returns defaultValue if not existing.
	 * 
	 * @param name Name of the header field
	 * @param defaultValue Default value if field not in the current packet
	 * @return Value of the field, defaultValue if not existing.
	 */
	public String getHeaderField(String name, String defaultValue) {
		return headerFields.getProperty(storedName(name), defaultValue);
	}

	/**
	 * Sets value of the field with the given name to given value.
	 * 
	 * @param name Name of the field.
	 * @param value Value of the field.
	 */
	public void setHeaderField(String name, String value) {
		headerFields.setProperty(storedName(name), value);
	}

	/**
	 * Header field names match whatever their case, so an existing field keeps the name it was
	 * first stored under.
	 * 
	 * @param name Name of the header field
	 * @return The name the field is stored under, name itself if not existing.
	 */
	protected String storedName(String name) {
		for (Object stored : headerFields.keySet()) {
			if (((String) stored).equalsIgnoreCase(name))
				return (String) stored;
		}
		return name;
	}

	/**
	 * Sets the body of this message and sets Content-Length field.
	 * 
	 * @param value the textual body of this message.
	 */
	public void setBody(String value) {
		binbody = new byte[0];
		if (value == null)
			textbody = "";
		else
			textbody = value;
		// Content-Length counts the bytes that getMessageAsByteArray sends.
		setHeaderField("Content-Length", String.valueOf(textbody.getBytes().length));
		haveBinaryBody = false;
	}

	/**
	 * Sets the body of this message and sets Content-Length field.
	 * 
	 * @param value the binary body of this message.
	 */
	public void setBody(byte[] value) {
		textbody = "";
		// The array is stored as given, not copied; it must not be null, or the length lookup
		// below throws.
		binbody = value;
		setHeaderField("Content-Length", String.valueOf(binbody.length));
		haveBinaryBody = true;

	}

	/**
	 * Return body of this message.
         *
	 * @return Body of this message
	 */
	public String getTextBody() {
		return textbody;
	}
	
	/**
	 * Returns the binary content of this message.
	 * 
	 * @return the binary body.
	 */
	public byte[] getBinaryBody() {
		// A text body is turned into bytes with the platform default charset on each call.
		if (haveBinaryBody)
			return binbody;
		else
			return textbody.getBytes();
	}

	/**
	 * Gets the whole header of this message
     *
	 * @return The header of this message
	 */
	public String getHeaderString() {

		StringBuffer sb = new StringBuffer();

		// put out the headers
		Enumeration enu = headerFields.keys();
		while (enu.hasMoreElements()) {
			String name = (String) enu.nextElement();
			String value = headerFields.getProperty(name);

			// A value with embedded newlines is folded: each line after the first goes out as CRLF
			// plus a space, e.g. "a\nb" becomes "a\r\n b".
			sb.append(name + ": " + value.replaceAll("\n", "\r\n ") + "\r\n");
		}

		return sb.toString();
	}
	

        /**
         * Gets the whole message as a Java string.
         * 
         * @return the whole message of this object.
         */
	public String getMessageAsString() {
		// The binary body is decoded with the platform default charset, so non-text bytes may not
		// come back unchanged.
		if (haveBinaryBody)
			return startline + "\r\n" + getHeaderString() + "\r\n"
					+ new String(binbody);
		else
			return startline + "\r\n" + getHeaderString() + "\r\n" + textbody;
	}

	/**
	 * Returns HTTP Message as byte array
         * 
	 * @return The complete (with binary body) message as byte array
	 */
	public byte[] getMessageAsByteArray() {
		if (haveBinaryBody) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String header = startline + "\r\n" + getHeaderString() + "\r\n";

			try {
				// The header is always encoded with the platform default charset, whatever the
				// body holds.
				baos.write(header.getBytes());
				baos.write(binbody);
			} catch (IOException e) {
				// Writing to a ByteArrayOutputStream does not fail in practice; if it does, the
				// partial buffer is returned.
				logger
						.fatal("HTTPMessage.getMessageAsByteArray(): IO problem:\n"
								+ StackTraceTools.stackTrace2String(e));
			}

			return baos.toByteArray();
		} else
			return (startline + "\r\n" + getHeaderString() + "\r\n"
					+ textbody).getBytes();
	}

	/**
	 * Parses a complete HTTP header with body fields populated (for non binary
	 * body).
	 * 
	 * @param fullMessage
	 *            Complete (textual) HTTP message to be parsed and included in
	 *            this object.
	 * @throws ProtocolException
	 *             on errors while parsing the message.
	 */
	protected void parseFullMessage(String fullMessage) throws ProtocolException {
		// Line endings are normalized to LF first, so CRLF, CR and LF input all split the same
		// way.
		String message = fullMessage.replaceAll("\r\n", "\n").replaceAll("\r",
				"\n");
		String[] startlineAndRest = message.split("\n", 2);

		if (startlineAndRest.length < 2)
			throw new ProtocolException(
					"HTTPMessage.parseFullMessage(): Message does not contain any CRLFs.");

		startline = startlineAndRest[0];

		// The first blank line ends the header; with no blank line the message is rejected even if
		// it has no body.
		String[] headerAndBody = startlineAndRest[1].split("\n\n", 2);

		if (headerAndBody.length < 2)
			throw new ProtocolException(
					"HTTPMessage.parseFullMessage(): No body found im message.");

		parseHeader(headerAndBody[0]);

		// collect and strip any corresponding body
		textbody = headerAndBody[1];

		binbody = new byte[0];
		haveBinaryBody = false;
	}

	
	/**
	 * Parses a HTTP header.
	 * @param fullHeader
	 * @throws ProtocolException
	 */
	public void parseHeader(String fullHeader) throws ProtocolException {

		int i = 0;

		// Parsing replaces all earlier header fields, including Content-Length set by setBody.
		headerFields = new Properties();

		// Continuation lines (newline then whitespace) are joined to the line before with a single
		// space.
		String header = fullHeader.replaceAll("\r\n", "\n").replaceAll("\r",
				"\n").replaceAll("\n\\s+", " ");

		// A trailing empty line yields no element, but an empty header gives one empty line, which
		// parseHeaderLine rejects.
		String headerLines[] = header.split("\n");

		if (headerLines.length == 0)
			return;

		for (i = 0; i < headerLines.length; ++i) {
			parseHeaderLine(headerLines[i]);
		}
		return;
	}
	
	
	/**
	 * Parses a line of a HTTP header.
	 * @param hl Header line to be parsed.
	 * @throws ProtocolException Exception thrown when the line is not a valid header line.
	 */
	public void parseHeaderLine(String hl) throws ProtocolException {

		// Whitespace after the colon is optional. Only the first colon splits, so values may contain colons.
		String nameAndValue[] = hl.split(":\\s*", 2);

		if(nameAndValue.length < 2)
			throw new ProtocolException( "HTTPMessage.parseHeaderLine(): Header Line to short: " + hl);
		
		// A repeated name keeps only its last value.
		headerFields.setProperty(nameAndValue[0], nameAndValue[1]);

		return;
	}

	/**
	 * Provides the first header line of this message
	 * @return the first header line of this message.
	 */
	public String getStartline() {
		return startline;
	}

	/**
	 * Sets the first header line of this message
	 * @param startline the first header line of this message to set.
	 */
	public void setStartline(String startline) {
		this.startline = startline;
	}

	
	/**
	 * Tells if the body contained in this message is binary or textual.
	 * @return true if this message has a binary body, false otherwise.
	 */
	public synchronized boolean bodyIsBinary() {
		return haveBinaryBody;
	}

	/**
	 * Gives the Logger used by this object.
	 * @return the logger used by this object.
	 */
	public synchronized Logger getLogger() {
		return logger;
	}

	/**
	 * Sets Logger for this object.
	 * @param logger the logger to set
	 */
	public synchronized void setLogger(Logger logger) {
		this.logger = logger;
	}

}
