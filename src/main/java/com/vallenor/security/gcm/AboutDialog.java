/*
 * Builds an about dialog that shows the app version, the P2P library version as four dotted
 * numbers, and optional network text, with a single OK button on the left.
 */
package com.vallenor.security.gcm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dialog.CustomDialogBuilder;
import com.p2p.pppp_api.PPPP_APIs;

public class AboutDialog extends CustomDialogBuilder {
	public AboutDialog(Context context, String title, String app_ver, String net_info) {
		super(context);

		setTitle(title);

		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.about, null);

		TextView textVer = (TextView) view.findViewById(R.id.app_version);
		textVer.setText("V" + app_ver);

		TextView ver1 = (TextView) view.findViewById(R.id.api_ver);

		int tmp = 0;
		byte[] ver = new byte[4];
		StringBuffer s1 = new StringBuffer(context.getText(R.string.API_ver).toString());
		tmp=PPPP_APIs.ms_verAPI;
		// The packed version int is split into four bytes, most significant first, so 0x01020304
		// prints as 1.2.3.4.
		ver[3] = (byte)(tmp >>> 0); // 最低位
		ver[2] = (byte)(tmp >>> 8); // 次低位
		ver[1] = (byte)(tmp >>> 16); // 次高位
		ver[0] = (byte)(tmp >>> 24); // 最高位

		// Masking with 0xFF keeps bytes of 128 or more from printing as negative numbers.
		s1.append(ver[0] & 0xFF).append('.').append(ver[1] & 0xFF).append('.').append(ver[2] & 0xFF).append('.').append(ver[3] & 0xFF);

		ver1.setText(s1.toString());

		TextView net = (TextView) view.findViewById(R.id.net_info);
		// A null net_info hides the view completely, so it takes no space in the layout.
		if(net_info != null) {
			net.setText(net_info);
			net.setVisibility(View.VISIBLE);
		}
		else {
			net.setVisibility(View.GONE);
		}

		setCustomView(view);
		setLeftButton(context.getText(R.string.btn_ok), null);
	}


}
