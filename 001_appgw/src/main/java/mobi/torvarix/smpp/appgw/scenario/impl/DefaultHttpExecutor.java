/*
 * Executor that sends the session's address, subscriber, scenario, page and question to a
 * configured HTTP endpoint and turns the plain-text reply into the answer message. init checks the
 * URL and method and stores them. execute then works in order: it writes a form-encoded body,
 * checks the status code, content type and length, reads and decodes the body, and reads a
 * response header to decide whether the session should close. Each failure step throws
 * ExecutingException with its own ScenarioError code.
 */
package mobi.torvarix.smpp.appgw.scenario.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Properties;

import mobi.torvarix.smpp.api.pdu.Message;
import mobi.torvarix.smpp.appgw.scenario.ExecutingException;
import mobi.torvarix.smpp.appgw.scenario.ExecutorResponse;
import mobi.torvarix.smpp.appgw.scenario.ScenarioError;
import mobi.torvarix.smpp.appgw.scenario.ScenarioInitializationException;
import mobi.torvarix.smpp.appgw.session.Session;

import org.apache.log4j.Logger;

public class DefaultHttpExecutor extends AbstractSQLExecutor {
	
	private static Logger logger = Logger.getLogger(DefaultHttpExecutor.class);

	public static final String CLOSE_SESSION_HEADER = "close.session";
	
	/**
	 * url and requestMethod are set once by init and only read by execute.
	 */
	private URL url;
    private String requestMethod;


	public void init(Properties initProperties)
	throws ScenarioInitializationException {
		
		// initProperties must not be null; the url and method keys are both mandatory.
		if (initProperties.getProperty("url") == null) {
			throw new ScenarioInitializationException("Could not init DefaultHttpExecutor. Invalid URL - null");
		}
		
		try {
			this.url = new URL(initProperties.getProperty("url"));
		} catch (MalformedURLException e) {
			throw new ScenarioInitializationException("Could not init DefaultHttpExecutor. Invalid URL: " +
					initProperties.getProperty("url"), e);
		}
		
		// Only plain http is accepted, so an https URL fails init here.
		if (!this.url.getProtocol().trim().equalsIgnoreCase("http")) {
			throw new ScenarioInitializationException("Could not init DefaultHttpExecutor. Invalid URL protocol - " + 
					this.url.getProtocol());
		}
		
		if (initProperties.getProperty("method") == null) {
			throw new ScenarioInitializationException("Could not init DefaultHttpExecutor. Invalid method - null");
		} else {
			// The method value is case-insensitive: "Get" becomes GET and "post" becomes POST; any
			// other value fails init.
			if (initProperties.getProperty("method").equalsIgnoreCase("get")) {
                this.requestMethod="GET";
			} else if (initProperties.getProperty("method").equalsIgnoreCase("post")) {
                this.requestMethod="POST";
            } else {
				throw new ScenarioInitializationException("Could not init DefaultHttpExecutor. Invalid requestMethod - "
						+ initProperties.getProperty("method"));
			}
		}
	}

	public ExecutorResponse execute(Session state, Message request)
			throws ExecutingException {

		String content;
		
		if (logger.isDebugEnabled()) logger.debug("Executing DefaultHttpExecutor: " + this.url.toString());

		if (logger.isDebugEnabled()) logger.debug("Address #" + state.getAddress() + "; Abonent #" +
				state.getAbonent() + "; ScenarioId #" + state.getScenarioId() + "; PageId #" + state.getPage() +
				"; Question #" + state.getQuestion());
		
		HttpURLConnection connection;
		
		try {
		
			connection = (HttpURLConnection) this.url.openConnection();
	
			connection.setRequestMethod(this.requestMethod);
	
			// The parameters always go in the request body, for GET as well as POST, so output is
			// enabled for both methods.
			connection.setDoOutput(true);

			connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			
			StringBuilder params = new StringBuilder(128);
			
			// Address and abonent are always sent. ScenarioID and pageID are sent only when not
			// null, question only when it is 0 or more. All values are URL-encoded.
			params.append("address=");
			params.append(URLEncoder.encode(state.getAddress().toString(), "UTF-8"));
			params.append('&');
			params.append("abonent=");
			params.append(URLEncoder.encode(state.getAbonent().toString(), "UTF-8"));
			
			if (state.getScenarioId() != null) {
				params.append('&');
				params.append("scenarioID=");
				params.append(URLEncoder.encode(state.getScenarioId(), "UTF-8"));
			}

			if (state.getPage() != null) {
				params.append('&');
				params.append("pageID=");
				params.append(URLEncoder.encode(state.getPage(), "UTF-8"));
			}

			if (state.getQuestion() > -1) {
				params.append('&');
				params.append("question=");
				params.append(Integer.toString(state.getQuestion()));
			}
			
			// For address A, subscriber B, a null scenario ID, page P and question 2, the body is
			// "address=A&abonent=B&pageID=P&question=2". URL encoding leaves only ASCII
			// characters, so this character count matches the bytes written below as long as the
			// default charset is ASCII-compatible.
			connection.setRequestProperty("Content-Length", Integer.toString(params.length()));
			OutputStream o = connection.getOutputStream();
			
			o.write(params.toString().getBytes());
			o.flush();
			o.close();
			
		} catch (Exception e) {
			// Any failure while building or sending the body, including an encoding error, is
			// reported as HTTP_REQUEST_EXCEPTION.
			logger.error("Could not prepare HTTP request.", e);
			throw new ExecutingException(ScenarioError.HTTP_REQUEST_EXCEPTION, "Could not prepare HTTP request.", e);
		}
		

		try {

			// getResponseCode sends the request and reads the status line. Any status other than
			// 200, including other 2xx codes, fails with HTTP_BAD_RESPONSE_CODE.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ExecutingException(ScenarioError.HTTP_BAD_RESPONSE_CODE,
						"Bad HTTP response code #" + connection.getResponseCode() + '.');
			}

		} catch (IOException e) {
			logger.error("Could not get HTTP response.", e);
			throw new ExecutingException(ScenarioError.HTTP_RESPONSE_EXCEPTION, "Could not get HTTP response.", e);
		}
		
		try {
			// The connection is already open by now, so this call is ignored.
			connection.connect();

			String contentType = connection.getContentType();
			
			// The type must contain "text/plain" anywhere, in any case. "text/plain;
			// charset=UTF-8" passes; "text/html" or a missing header fails.
			if (contentType == null || contentType.toLowerCase().indexOf("text/plain") == -1) {
                throw new ExecutingException(ScenarioError.HTTP_BAD_RESPONSE_TYPE, "Invalid HTTP response content type" +
						(contentType == null ? "." : ": " + contentType + '.'));
			}

			if (logger.isDebugEnabled()) logger.debug("Content type: " + contentType);
			
			int contentLength = connection.getContentLength();

			// A body with unknown length (-1) or zero length is rejected, because the body is read
			// into a buffer of exactly this size.
			if (contentLength == -1 || contentLength == 0) {
                throw new ExecutingException(ScenarioError.HTTP_BAD_RESPONSE_LENG, "Invalid HTTP response content length: "
						+ contentLength + '.');
			}
			
			if (logger.isDebugEnabled()) logger.debug("Content length: " + contentLength);
			
			InputStream is = (InputStream) connection.getContent();
			
			byte[] c = new byte[contentLength];
			int pos = 0, bytes = 0;
			// Reads until the buffer is full or the stream ends. If the stream ends early, the
			// unread tail of the buffer stays zero bytes and is still decoded.
			try {
				while (pos < contentLength && (bytes = is.read(c, pos, contentLength - pos)) != -1) pos += bytes;
			} finally {
				is.close();
			}


            String charset = null;

			try {
				// The charset is the text after "charset=" up to the next ';' or the end of the
				// header, so "text/plain; charset=UTF-8; x=1" gives "UTF-8". The search is
				// case-sensitive, so "Charset=" is not found.
				if (contentType.indexOf("charset=") > -1) {
					int end = contentType.indexOf(';', contentType.indexOf("charset="));
					charset = contentType.substring(contentType.indexOf("charset=") + 8, 
							end == -1 ? contentType.length() : end);
					if (!Charset.isSupported(charset)) {
						throw new UnsupportedEncodingException(charset);
					}

					if (logger.isDebugEnabled()) logger.debug("Content encoding: " + charset);

				} else if (connection.getContentEncoding() != null) {
					charset = connection.getContentEncoding();
					if (!Charset.isSupported(charset)) {
						throw new UnsupportedEncodingException(charset);
					}
					if (logger.isDebugEnabled()) logger.debug("Content encoding: " + charset);
				} else {
					logger.warn("Content encoding not specified.");
				}
			} catch (Exception e) {
				// An unsupported or unreadable charset is only logged. charset then stays null,
				// and the body is decoded with the platform default charset instead of failing.
				logger.warn("Could not get content encoding.", e);
				charset = null;
			}

			if (charset == null) {
				content = new String(c);
			} else {
                content = new String(c, charset);
            }
			
			

		} catch (IOException e) {
			logger.error("Could not get HTTP response.", e);
			throw new ExecutingException(ScenarioError.HTTP_RESPONSE_EXCEPTION, "Could not get HTTP response.", e);
		}
		
        // The session closes only when the header, after trimming, is exactly "1" or is "yes" or
        // "true" in any case. A missing header or any other value keeps the session open.
        boolean closeSession = connection.getHeaderField(CLOSE_SESSION_HEADER) != null && (
                connection.getHeaderField(CLOSE_SESSION_HEADER).trim().equals("1") ||
                connection.getHeaderField(CLOSE_SESSION_HEADER).trim().equalsIgnoreCase("yes") ||
                connection.getHeaderField(CLOSE_SESSION_HEADER).trim().equalsIgnoreCase("true"));

        // The whole decoded body becomes one answer message to the request.
        return new ExecutorResponse(closeSession, new Message[] { request.getAnswer(content) });
	}


}
