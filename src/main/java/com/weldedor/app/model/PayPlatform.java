/*
 * Supplies a fixed catalogue of four payment methods. Each has a display name, a description, an
 * icon resource and a code, and all are built once and cached in a static map keyed by code.
 * getPlatforms picks entries from that map in the order of the codes passed in.
 */
package com.weldedor.app.model;

import com.weldedor.app.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 支付平台实体类
 */
public class PayPlatform {
    /**
     * Filled lazily by getAllPlatform and shared by every caller. Changing an entry's selected
     * flag therefore shows up in every later lookup.
     */
    public static HashMap<String, PayPlatform> platforms = null;

    public String info;
    public int icon; // 图标
    public String name;
    public String code;
    public boolean selected = false;

    // 支付基础平台
    public static HashMap<String, PayPlatform> getAllPlatform() {
        // After the first call this returns the same map instance without rebuilding it.
        if (platforms != null) return platforms;
        platforms = new HashMap<String, PayPlatform>();

        PayPlatform pfWallet = new PayPlatform();
        pfWallet.name = "魔术币";
        pfWallet.info = "使用魔术币支付";
        pfWallet.code = "wallet";
        pfWallet.icon = R.drawable.ic_launcher_sm;
        // Wallet is the only entry created with selected set to true.
        pfWallet.selected = true;
        platforms.put(pfWallet.code, pfWallet);

        PayPlatform pfAlipay = new PayPlatform();
        pfAlipay.name = "支付宝";
        pfAlipay.info = "推荐有支付宝账号的用户使用";
        pfAlipay.code = "alipay";
        pfAlipay.icon = R.drawable.ic_alipay;
        platforms.put(pfAlipay.code, pfAlipay);

        PayPlatform pfWeixin = new PayPlatform();
        pfWeixin.name = "微信支付";
        pfWeixin.info = "推荐安装微信5.0及以上版本的使用";
        pfWeixin.code = "weixin";
        pfWeixin.icon = R.drawable.ic_weixin;
        platforms.put(pfWeixin.code, pfWeixin);

        PayPlatform pfBankCard = new PayPlatform();
        pfBankCard.name = "银行卡支付";
        pfBankCard.info = "支持各种储蓄卡";
        pfBankCard.code = "bank_card";
        pfBankCard.icon = R.drawable.credit_card_green;
        platforms.put(pfBankCard.code, pfBankCard);
        return platforms;
    }

    public static ArrayList<PayPlatform> getPlatforms(String[] codes) {
        ArrayList<PayPlatform> platforms = new ArrayList<PayPlatform>();
        HashMap<String, PayPlatform> allPlatforms = getAllPlatform();
        // An unknown code adds null instead of being skipped, so the result always has
        // codes.length entries. For example, {"alipay","x"} gives the alipay entry and then null,
        // and a repeated code adds the same object twice.
        for (String code : codes) {
            platforms.add(allPlatforms.get(code));
        }
        return platforms;
    }
}
