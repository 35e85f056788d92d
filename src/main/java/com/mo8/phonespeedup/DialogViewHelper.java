/*
 * Inflates the content views for two dialogs from layout resources: one fills three text views
 * with the given update strings, the other returns the delete warning layout as is.
 */
package com.mo8.phonespeedup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * 自定义View帮助类
 *
 *
 */

public class DialogViewHelper {

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    public DialogViewHelper(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public View getUpdateContentView(String updateInfo1, String  updateInfo2, String updateInfo3) {
        // Inflated with no parent, so the returned view is not attached anywhere; the caller
        // places it.
        View view = mLayoutInflater.inflate(R.layout.dialog_update, null);
        TextView tv1 = (TextView) view.findViewById(R.id.update_info1);
        tv1.setText(updateInfo1);
        TextView tv2 = (TextView) view.findViewById(R.id.update_info2);
        tv2.setText(updateInfo2);
        TextView tv3 = (TextView) view.findViewById(R.id.update_info3);
        tv3.setText(updateInfo3);
        return view;
    }

    public View getDeleteApkFileWarningContentView() {
        return mLayoutInflater.inflate(R.layout.dialog_delete_tips, null);
    }


}
