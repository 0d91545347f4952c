/*
 * Sends one state to the handler, taken from the constructor. For WAIT_FOR_USER_INPUT, the
 * background step first waits until the activity's alert dialog closes. It then replaces the state
 * and message with ones derived from the user's answer to the current alert type.
 */
package com.cisco.cpm.spw;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.cisco.cpm.util.SPWConstants.STATEENUM;
import com.cisco.cpm.util.SPWLog;

public class ISEStateMachineInitiatorAsynchTask extends AsyncTask<AsynchTaskParameter, Void, AsynchTaskParameter>
{

    /**
     * Sent as ERRORCODE_KEY; it stays empty unless the two-argument constructor or the alert
     * evaluation sets it.
     */
    String message = "";
    /**
     * Set by the constructor, possibly overwritten in doInBackground, and read in onPostExecute.
     */
    STATEENUM state;

    public ISEStateMachineInitiatorAsynchTask(STATEENUM state)
    {
        this.state = state;
        SPWLog.getLogger().i("State :" + state.name());
    }

    public ISEStateMachineInitiatorAsynchTask(STATEENUM state, String errorcode)
    {
        this.state = state;
        this.message = errorcode;
        SPWLog.getLogger().i("State :" + state.name() + " message :" + message);
    }

    @Override
    protected AsynchTaskParameter doInBackground(AsynchTaskParameter... params)
    {
        AsynchTaskParameter param = params[0];
        if (state == STATEENUM.WAIT_FOR_USER_INPUT)
        {
            // Polls every 100 ms; an interrupted sleep is ignored, so the loop only ends once the
            // dialog is no longer showing.
            while (param.activity.mAlertDialog.isShowing())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
            }
            // Evaluate the user's answer to the alert
            switch (param.getAlertType())
            {
                case ISE_HOSTNAME_VERIFICATION:
                    boolean ishostAllowed = param.isISEHostAcknowledged();
                    if (ishostAllowed)
                    {
                        state = STATEENUM.RESUME_AFTER_ISEHOST_APPROVED;
                        message = "Resume";
                    }
                    else
                    {
                        state = STATEENUM.EXCEPTION;
                        message = "User denied permissions";
                    }
                    break;
                case UNTRUSTED_SSL_CERT:
                    // The sense is inverted here: validateServerCert still true means the
                    // untrusted certificate was not accepted, which leads to EXCEPTION, while
                    // false resumes after cert permission.
                    boolean validateServerCert = param.validateServerCert();
                    if (validateServerCert)
                    {	
                        state = STATEENUM.EXCEPTION;
                        message = "User denied permissions";
                    }
                    else
                    {
                        state = STATEENUM.RESUME_AFTER_CERT_PERMISSION;
                        message = "Resume";
                    }
                    break;
                case USER_INSTRUCTION_DISPLAY:
                    boolean isUserInstDisplayed = param.isUserInstructionDisplayed();
                    if (isUserInstDisplayed)
                    {
                        state = STATEENUM.USER_INSTRUCTION_DISPLAYED;
                        message = "Resume";
                    }
                    else
                    {
                        state = STATEENUM.EXCEPTION;
                        message = "User denied permissions";
                    }
                    break;
                // Any other alert type ends in EXCEPTION with "Unknown Alert Type".
                default:
                    state = STATEENUM.EXCEPTION;
                    message = "Unknown Alert Type";
                    break;
            }
        }
        // The same parameter is returned so onPostExecute can reach its handler and activity.
        return param;
    }

    @Override
    protected void onPostExecute(AsynchTaskParameter param)
    {
        // If building or dispatching the message throws, the activity is moved to EXCEPTION
        // directly instead.
        try
        {
            Message msg = param.handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("ENUMSTATE", state.toString());
            b.putString("ERRORCODE_KEY", message);
            msg.what = state.ordinal();
            msg.setData(b);
            param.handler.dispatchMessage(msg);
        }
        catch (Exception ex)
        {
            SPWLog.getLogger().e("ISEStateMachineInitiatorAsynchTask :", ex);
            param.activity.updateFlowSteps(STATEENUM.EXCEPTION);
        }
    }

}
