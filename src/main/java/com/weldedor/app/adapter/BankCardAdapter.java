/*
 * Lists bank cards; each row shows the bank name, card type, card number and a background image.
 * setCards replaces the list by reference. getView builds every row from a freshly inflated
 * layout, so neither the convertView argument nor the Holder tag is ever read back.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.model.BankCard;

import java.util.ArrayList;

public class BankCardAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater listContainer;
	private int itemViewResource;
	private BitmapUtils bitmapUtils;
	private ArrayList<BankCard> cards = new ArrayList<BankCard>();

	public BankCardAdapter(Context context, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.bitmapUtils = new BitmapUtils(context);
	}

	public void setCards(ArrayList<BankCard> cards) {
		this.cards = cards;
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		final BankCard card = cards.get(position);
		// card.id must be a decimal number string, or Long.valueOf throws NumberFormatException;
		// for example, "42" yields 42.
		return Long.valueOf(card.id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = listContainer.inflate(itemViewResource, null);
		Holder holder = new Holder();
		holder.bankName = (TextView) convertView.findViewById(R.id.bank_name);
		holder.cardType = (TextView) convertView.findViewById(R.id.card_type);
		holder.cardNum = (TextView) convertView.findViewById(R.id.card_num);
		holder.cardBox = convertView.findViewById(R.id.card_box);
		convertView.setTag(holder);

		final BankCard card = cards.get(position);
		String src = card.bankBg;
		// The value "none" means there is no background image. bankBg must not be null, since
		// equals is called on it.
		if(!src.equals("none")){
			// Relative paths are prefixed with the fixed server base; full http or https URLs are
			// used as given.
			if(!src.startsWith("http://") && !src.startsWith("https://")){
				src = "http://www.shop-host.example:8000" + src;
			}
			bitmapUtils.display(holder.cardBox, src);
		}
		holder.bankName.setText(card.bankName);
		holder.cardType.setText(card.cardType);
		holder.cardNum.setText(card.cardNum);
		return convertView;
	}

	static class Holder {
		public TextView bankName;
		public TextView cardType;
		public TextView cardNum;
		public View cardBox;
	}
}
