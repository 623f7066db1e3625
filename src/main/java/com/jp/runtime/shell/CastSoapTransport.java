/*
 * Sends one SOAP POST to a DLNA service's control URL and classifies the outcome as an OK, FAULT
 * or UNREACHABLE reply. The injected openConnection invoker turns the control URL into an
 * HttpURLConnection. CastDlnaXml builds the request body and inspects the response. Every non-OK
 * outcome is reported once to the failure callback with the action name and a short reason. Once
 * the connection is configured, the finally block always disconnects it, whichever path is taken.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.Charsets;
import com.jp.bootstrap.internal.DefaultConstructorMarker;
import com.jp.bootstrap.internal.Factory;
import com.jp.bootstrap.internal.FailureSink;
import com.jp.bootstrap.internal.Invoker;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.Unit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public final class CastSoapTransport {
    private final Invoker openConnection;
    /**
     * Called with (action, reason) for FAULT and UNREACHABLE results, and never for OK.
     */
    private final Factory failure;

    public CastSoapTransport(Invoker openConnection, Factory failure) {
        super();
        this.openConnection = openConnection;
        this.failure = failure;
    }

    // Default-argument constructor: bit 2 of the mask selects the default failure callback.
    public CastSoapTransport(Invoker invoker, Factory factory, int n, DefaultConstructorMarker marker) {
        this(invoker, (n & 2) != 0 ? new FailureSink(4) : factory);
    }

    // Default failure callback: ignores the report.
    private static Unit ignoreFailure(String action, String reason) {
        return Unit.INSTANCE;
    }

    public static Unit defaultFailure(String action, String reason) {
        return ignoreFailure(action, reason);
    }

    /**
     * connectTimeoutMillis is used as both the connect and the read timeout, so a slow device can
     * stall for up to that long in each phase.
     */
    public final CastSoapReply execute(final CastDlnaService castDlnaService, final String action, final String duration, final int connectTimeoutMillis) {
        HttpURLConnection httpURLConnection = null;
        try {
            // The body depends only on duration and the service type; action appears only in the
            // SOAPAction header built below.
            final byte[] bytes = CastDlnaXml.INSTANCE.soapBodyForService(duration, castDlnaService.getServiceType()).getBytes(Charsets.UTF_8);
            bytes.getClass();
            final HttpURLConnection connection = (HttpURLConnection) this.openConnection.invoke(castDlnaService.getControlUrl());
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(connectTimeoutMillis);
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // For service type S and action A, the header value is "S#A" wrapped in double quotes.
            connection.setRequestProperty("SOAPAction", "\"" + castDlnaService.getServiceType() + "#" + action + "\"");
            connection.setRequestProperty("Connection", "close");
            // The Content-Length is fixed to bytes.length, so exactly that many bytes must be
            // written before the response is read.
            connection.setFixedLengthStreamingMode(bytes.length);
            // The connection is recorded only at this point, so the finally block disconnects it
            // from here on.
            httpURLConnection = connection;
            final OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(bytes);
            } catch (Throwable t) {
                ObjectUtils.closeFinally(outputStream, t);
                throw t;
            }
            // The output stream is closed on both the success and the failure path before the
            // response code is requested.
            ObjectUtils.closeFinally(outputStream, null);
            final int responseCode = connection.getResponseCode();
            final InputStream inputStream;
            if (200 <= responseCode && responseCode < 300) {
                inputStream = connection.getInputStream();
            }
            else {
                // getErrorStream may return null, which leaves the buffer empty and the response
                // string "".
                inputStream = connection.getErrorStream();
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (inputStream != null) {
                try {
                    final byte[] buffer = new byte[4096];
                    while (true) {
                        final int read = inputStream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        // Caps the body at 131072 bytes, and the check runs before writing. After
                        // 32 full 4096-byte reads the size is exactly 131072, so any further byte
                        // throws; the catch below turns that into UNREACHABLE with reason
                        // "IllegalArgumentException".
                        if (byteArrayOutputStream.size() + read > 131072) {
                            throw new IllegalArgumentException("soap_response_too_large");
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                } catch (Throwable t) {
                    ObjectUtils.closeFinally(inputStream, t);
                    throw t;
                }
                inputStream.close();
            }
            final String response = byteArrayOutputStream.toString(Charsets.UTF_8.name());
            // Only a 2xx status without a SOAP fault is OK. A 2xx carrying a fault, and every
            // non-2xx status, fall through to FAULT with the body kept.
            if (200 <= responseCode && responseCode < 300) {
                if (!CastDlnaXml.INSTANCE.hasSoapFault(response)) {
                    return new CastSoapReply(CastSoapKind.OK, response);
                }
            }
            // The reason looks like "http=500 fault=X", where X is the first errorCode tag found
            // in the response.
            this.failure.invoke(action, "http=" + responseCode + " fault=" + CastDlnaXml.INSTANCE.firstTag$shell_runtime(response, "errorCode"));
            return new CastSoapReply(CastSoapKind.FAULT, response);
        }
        catch (Exception obj) {
            // Any Exception, such as a connect or read timeout, an I/O error or the size cap, maps
            // to UNREACHABLE with the exception's simple class name as reason. Errors are not
            // caught here.
            this.failure.invoke(action, obj.getClass().getSimpleName());
            return new CastSoapReply(CastSoapKind.UNREACHABLE, null, 2, null);
        }
        finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
