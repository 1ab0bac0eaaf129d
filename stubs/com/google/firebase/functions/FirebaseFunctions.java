// Replacement of the app's backend functions for this build: callables run in this process. The one
// callable, "sendCustomNotification", records one notification per push token in the static outbox
// (which tests read and clear) instead of sending it; any other name fails with NOT_FOUND. While a
// test sets unavailable, every call fails with UNAVAILABLE, as without a connection.
package com.google.firebase.functions;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FirebaseFunctions {

    /** One notification that sendCustomNotification would have delivered to a device. */
    public static final class Notification {
        public final String token;
        public final String title;
        public final String content;

        Notification(String token, String title, String content) {
            this.token = token;
            this.title = title;
            this.content = content;
        }

        @Override
        public String toString() {
            return "Notification { token = " + token + ", title = " + title + ", content = " + content + " }";
        }
    }

    /** Every notification sent in this process, oldest first. */
    public static final List<Notification> outbox = Collections.synchronizedList(new ArrayList<Notification>());

    /** Whether the backend is out of reach. */
    public static volatile boolean unavailable;

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    /** Runs the named callable on the data and answers what it returns. */
    static Object run(String name, Object data) throws FirebaseFunctionsException {
        if (unavailable) {
            throw new FirebaseFunctionsException("Backend unreachable",
                    FirebaseFunctionsException.Code.UNAVAILABLE, null);
        }
        if ("sendCustomNotification".equals(name)) {
            return sendCustomNotification(data);
        }
        throw new FirebaseFunctionsException("No function named " + name,
                FirebaseFunctionsException.Code.NOT_FOUND, null);
    }

    /**
     * Takes {title, content, pushToken} where pushToken is a JSONArray (or a collection, or one
     * string) of device tokens; null and empty tokens are skipped.
     */
    private static String sendCustomNotification(Object data) throws FirebaseFunctionsException {
        if (!(data instanceof Map)) {
            throw invalid("data must be a map");
        }
        Map<?, ?> map = (Map<?, ?>) data;
        Object tokens = map.get("pushToken");
        List<Object> list = new ArrayList<>();
        if (tokens instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) tokens).length(); i++) {
                list.add(((JSONArray) tokens).opt(i));
            }
        } else if (tokens instanceof Collection) {
            list.addAll((Collection<?>) tokens);
        } else if (tokens instanceof String) {
            list.add(tokens);
        } else {
            throw invalid("pushToken must be a list of tokens");
        }
        String title = asText(map.get("title"));
        String content = asText(map.get("content"));
        int sent = 0;
        for (Object token : list) {
            String text = asText(token);
            if (text != null && !text.isEmpty()) {
                outbox.add(new Notification(text, title, content));
                sent++;
            }
        }
        return "sent " + sent + " notifications";
    }

    private static String asText(Object value) {
        return value == null || value == org.json.JSONObject.NULL ? null : String.valueOf(value);
    }

    private static FirebaseFunctionsException invalid(String message) {
        return new FirebaseFunctionsException(message, FirebaseFunctionsException.Code.INVALID_ARGUMENT, null);
    }
}
