package com.iap.plugin.helper;

import com.iap.plugin.result.PaymentResult;
import com.iap.plugin.result.StoreAnswer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the store's answer, {"method":…,"result":{"code":…,"message":…,"txid":…,"receipt":…}},
 * into a PaymentResult. An answer that is not such JSON gives a result with its text as the
 * message and no store result.
 */
public final class ResponseParser {
    private static final ResponseParser INSTANCE = new ResponseParser();

    public static ResponseParser getInstance() {
        return INSTANCE;
    }

    public PaymentResult parse(String json) {
        try {
            JSONObject answer = new JSONObject(json);
            // getJSONObject and getString throw when result or its code is missing, so such an
            // answer falls to the catch. method, message, txid and receipt become "" when absent.
            JSONObject result = answer.getJSONObject("result");
            String code = result.getString("code");
            return new PaymentResult(answer.optString("method"), code, result.optString("message"),
                    new StoreAnswer.Result(code, result.optString("txid"), result.optString("receipt")));
        } catch (JSONException e) {
            // Gives empty method and code, the raw text as the message, and a null storeResult.
            return new PaymentResult("", "", json, null);
        }
    }
}
