/*
 * Carries the outcome of one request: its module type, the raw JSON reply, and optional fields for
 * the requester id, arguments, a file, an object and string values. The result code is parsed from
 * the JSON on first use unless set explicitly.
 */
package com.calvodor.sdkbase;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {
	
	public int type;
	
	/**
	 * -1 is the "not yet known" sentinel that getResultCode checks.
	 */
	private int resultCode = -1; // json生成的结果码
	private String jsonResult; // json返回结果
	
	public String requesterId;
	public String arg0;
	public String arg1;
	public File file;
	public Object obj;
	public HashMap<String,String> values;

    public String getJsonResult() {
        return jsonResult;
    }

    public void setResultCode(int resultCode) {this.resultCode = resultCode;}

    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }

    public int getResultCode() {
        // Any negative code, including one set through setResultCode, triggers parsing of the
        // errcode field. For example, jsonResult {"errcode":1011} gives 1011, and that value is
        // cached.
        if(resultCode < 0){
            try {
                resultCode = new JSONObject(jsonResult).getInt("errcode");
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that cannot be parsed yields 9998. The code is then no longer negative,
                // so parsing is not retried.
                resultCode = 9998;
            }
        }

        return resultCode;
    }

    public Result(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
