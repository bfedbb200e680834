/*
 * Builds a cell lookup whose body is a JSON object with a "cellInfo" hex string and passes it to
 * send in the constructor; callers then call run and read getCellResult, as
 * CellLocationManager.run does. The result stays null until onSuccess fills it, and onError resets
 * it to null.
 */
package com.pririria.mobilelocus;

import android.content.Context;

import com.pririria.engine.ServerRequest2;

import org.json.JSONObject;

class CellQueryRequest extends ServerRequest2 {
	
	private int cellId;
    private CellResult result;
    
    public CellQueryRequest(Context context, String cellInfo, int cellId) {
    	
        super(context, "l.service.example", "query/c");

        this.cellId = cellId;
        JSONObject request = new JSONObject();
        try {
            request.put("cellInfo", cellInfo);
            this.send(request.toString());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public CellResult getCellResult() {
        return this.result;
    }

    @Override
    protected void onError(int errorCode) {
        this.result = null;
    }

    /**
     * Missing keys give NaN for the coordinates and 0 for the integer fields, following org.json's
     * opt methods.
     */
    @Override
    protected void onSuccess(JSONObject response) {
        this.result = new CellResult();
        this.result.latitude = response.optDouble("a");
        this.result.longitude = response.optDouble("o");
        this.result.accuracy = response.optInt("A");
        this.result.filter.low = response.optInt("L");
        this.result.filter.high = response.optInt("H");
        this.result.type = response.optInt("m");
    }
}
