/*
 * Prompts the user for the network password. doInBackground only stores the parameters, and
 * onPostExecute builds and shows a dialog with a masked text field on the UI thread. OK saves the
 * typed text as the config password and dispatches PASSWORD_ENTERED. Cancel dispatches
 * USER_CANCELLED. Both dispatch synchronously on the parameter's handler.
 */
package com.cisco.cpm.spw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.cisco.cpm.spw.android.wifisuppliant.R;
import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;

public class PEAPPasswordDialogAsychTask extends AsyncTask<AsynchTaskParameter, Void, Boolean>
{
    /**
     * Set in doInBackground; the button listeners read params[0] later, when a button is clicked.
     */
    AsynchTaskParameter[] params = null;

    @Override
    protected Boolean doInBackground(AsynchTaskParameter... params)
    {
        this.params = params;
        // There is no background work; the task only serves to reach onPostExecute, where the
        // dialog can be built on the UI thread.
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        final AndroidActivity activity = params[0].activity;

        AlertDialog.Builder alert = new AlertDialog.Builder(params[0].activity);

        alert.setTitle(activity.getString(R.string.network_pwd));
        alert.setMessage(activity.getString(R.string.enter_networkt_pwd));

        // Set an EditText view to get user input
        final EditText input = new EditText(params[0].activity);
        // The password variation masks the characters as they are typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton)
        {
            // Whatever was typed, including an empty string, is stored without any check.
            String userPwd = input.getText().toString();
            params[0].getSPWWifiConfig().setPassword(userPwd);

            Message msg = params[0].handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("ENUMSTATE", STATEENUM.PASSWORD_ENTERED.toString());
            msg.what = STATEENUM.PASSWORD_ENTERED.ordinal();
            msg.setData(b);
            params[0].handler.dispatchMessage(msg);
        }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Canceled.
                SPWLog.getLogger().i("User cancelled the password dialog ");
                Message msg = params[0].handler.obtainMessage();
                Bundle b = new Bundle();
                b.putString("ENUMSTATE", STATEENUM.USER_CANCELLED.toString());
                msg.what = STATEENUM.USER_CANCELLED.ordinal();
                msg.setData(b);
                params[0].handler.dispatchMessage(msg);
            }
        });
        // show returns at once; a state message is sent only from a button click, so closing the
        // dialog without pressing either button dispatches nothing here.
        alert.show();

    }

}
