/*
 * Maps an HTTP result to an effective status code. Any result that is not a 200 with body kind
 * "body" keeps its status unchanged. A 200 body is decoded as UTF-8 JSON and yields its embedded
 * status only for a problem document. Every other 200 body, including valid non-problem JSON or
 * text that fails to parse, is logged and returns 0.
 */
package com.jp.runtime.web;

import com.jp.bootstrap.internal.DiagnosticLog;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.JsonObject;
import com.jp.bootstrap.internal.ObjectUtils;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class BusinessApiStatusKt {
    public static final int businessApiStatus(int status, String bodyKind, byte[] body) {
        if (status == 200 && ObjectUtils.areEqual(bodyKind, "body")) {
            Object parsed;
            try {
                parsed = new JsonObject(new String(body, Charsets.UTF_8));
            } catch (Throwable e) {
                parsed = new Failure(e);
            }

            JsonObject json;
            if (parsed instanceof Failure) {
                json = null;
            } else {
                json = (JsonObject)parsed;
            }

            Object statusValue;
            if (json != null) {
                statusValue = json.opt("status");
            } else {
                statusValue = null;
            }

            Number number;
            if (statusValue instanceof Number) {
                number = (Number)statusValue;
            } else {
                number = null;
            }

            int code;
            if (number != null) {
                // intValue truncates, so 404.5 becomes 404; the exactness check below then rejects
                // it. A status that is absent or not numeric gives 0 and fails the range test.
                code = number.intValue();
            } else {
                code = 0;
            }

            // A problem document must carry an integral 4xx/5xx status, a known type and a code
            if (code >= 400 && code < 600) {
                Double exact;
                if (number != null) {
                    exact = number.doubleValue();
                } else {
                    exact = null;
                }

                // Comparing the double value with the truncated int accepts 404.0 but not 404.5.
                if (exact != null && exact.doubleValue() == (double)code && json != null) {
                    // A missing type defaults to an empty string, which fails the prefix test.
                    String type = json.optString("type", "");
                    if (StringsKt.startsWith(type, "urn:jp:problem:", false)) {
                        String problemCode = json.optString("code", "");
                        // A code made only of whitespace counts as missing.
                        if (!StringsKt.isBlank(problemCode)) {
                            return code;
                        }
                    }
                }
            }

            // Reached by unparsable bodies, missing or non-integral statuses, statuses outside
            // 400–599, wrong types and blank codes alike.
            DiagnosticLog.record("invalid_business_api_response");
            return 0;
        } else {
            return status;
        }
    }
}
