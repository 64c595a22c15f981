/*
 * Holds one bank card record filled from JSON keys in snake case. parseList builds a BankCard for
 * each array element through setDatas. Because no field has a default, anything left unread stays
 * null.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankCard {

    /**
     * None of the fields is initialised, so a parse that fails partway leaves the remaining ones
     * null. Readers must handle null.
     */
    public String id;
    public String bankName;
    public String cardType;
    public String bankLogo;
    public String bankBg;
    public String cardNum;

    /**
     * Maps bank_name, card_type, bank_logo, bank_bg and card_num onto the camel-case fields, after
     * id. A failure stops at the failing key and is printed, not thrown.
     */
    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            this.id = jo.getString("id");
            this.bankName = jo.getString("bank_name");
            this.cardType = jo.getString("card_type");
            this.bankLogo = jo.getString("bank_logo");
            this.bankBg = jo.getString("bank_bg");
            this.cardNum = jo.getString("card_num");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<BankCard> parseList(String jstr) {
        ArrayList<BankCard> list = new ArrayList<BankCard>();
        try {
            // A non-array input gives an empty list. Elements that fail setDatas are still
            // appended, possibly with null fields.
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                String jdata = ja.getString(k);
                BankCard mi = new BankCard();
                mi.setDatas(jdata);
                list.add(mi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
