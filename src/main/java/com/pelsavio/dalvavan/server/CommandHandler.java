/*
 * Receives command broadcasts, runs each command through CommandManager, and reports the outcome
 * through the broadcast's result code and result extras. processRequest turns every outcome,
 * thrown Throwables included, into a CommandResult. onReceive merges that result's Bundle into the
 * extras, appends its error to the "ErrorChain" list and raises the result code. Receivers of one
 * ordered broadcast therefore end with the highest status seen.
 */
package com.pelsavio.dalvavan.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.BundleUtils;
import com.pelsavio.dalvavan.server.mdm.MDMError;

import app.manager.CommandManager;

public class CommandHandler extends BroadcastReceiver {

    public static class CommandResult {
        // 2 = failed; stays so unless the request completes or is deferred
        public int status = 2;
        public @Nullable
        Bundle result = null;
        public @Nullable com.pelsavio.dalvavan.server.foundation.Error error = null;

        public static com.pelsavio.dalvavan.server.foundation.Error getError(CommandResult res) {
            return res.error;
        }

        public static Bundle getResult(CommandResult res) {
            return res.result;
        }

        public static int getStatus(CommandResult res) {
            return res.status;
        }

        public static void setError(CommandResult res, com.pelsavio.dalvavan.server.foundation.Error error) {
            res.error = error;
        }

        public static void setResult(CommandResult res, Bundle result) {
            res.result = result;
        }

        public static void setStatus(CommandResult res, int status) {
            res.status = status;
        }
    }

    /**
     * Never returns null and never throws. A missing "Command" extra makes getString fail on null,
     * and the request is then reported as a failure wrapping that exception.
     */
    @NonNull
    public final CommandResult processRequest(Context context, Intent intent) {
        try {
            String commandUuid = intent.getStringExtra("CommandUUID");
            Bundle command = intent.getBundleExtra("Command");
            String requestType = command.getString("RequestType");
            Log.debug("DalvavanCommandHandler", "processRequest/commandUUID: " + commandUuid + ", requestType: " + requestType);

            CommandResult res = new CommandResult();


            CommandManager in = CommandManager.getInstance(context);

            CommandResult.setResult(res, in.dispatch(requestType, commandUuid, command));
            // 1 = completed
            CommandResult.setStatus(res, 1);
            Log.debug("DalvavanCommandHandler", "processRequest/res.result: " + CommandResult.getResult(res)
                    + ", res.status: " + CommandResult.getStatus(res));
            return res;
        } catch (Throwable t) {
            CommandResult res = new CommandResult();
            // The check calls t's equals. For a foundation Error that keeps Error.equals, this
            // matches any error with the same code and domain, not only the shared instance.
            if (t.equals(MDMError.ENOTNOW))
                // 5 = not now
                CommandResult.setStatus(res, 5);
            else if (t.equals(MDMError.EASYNC))
                // 11 = answered asynchronously
                CommandResult.setStatus(res, 11);
            else {
                t.printStackTrace();
                // Foundation errors keep their code and domain for the ErrorChain. Any other
                // throwable is wrapped in an Error with neither one set.
                if (t instanceof com.pelsavio.dalvavan.server.foundation.Error) {
                    CommandResult.setError(res, (com.pelsavio.dalvavan.server.foundation.Error) t);
                } else {
                    CommandResult.setError(res, new com.pelsavio.dalvavan.server.foundation.Error(t));
                }
            }
            return res;
        }
    }

    /**
     * Only ever raises the code. A 5 left by an earlier receiver stays when this one returns 1,
     * but becomes 11 when it returns 11. A failure (2) likewise outranks a completion (1).
     */
    public final void updateResultCode(int rc) {
        if(rc > super.getResultCode())
            super.setResultCode(rc);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.error("DalvavanCommandHandler", "onReceive: " + action);
        // A switch on a null String throws NullPointerException, hence the early return.
        if (action == null) {
            Log.info("DalvavanCommandHandler", "onReceive/action can't be null, return");
            return;
        }

        Log.verbose("DalvavanCommandHandler", "onReceive/action: " + action);
        switch (action) {
            case "com.pelsavio.dalvavan.action.RECEIVE":
                CommandResult res = processRequest(context, intent);
                // An asynchronous answer writes no extras here, though the code is still raised to
                // 11 below.
                if(CommandResult.getStatus(res) != 11) {
                    Bundle resultExtras = this.getResultExtras(true);
                    if(CommandResult.getResult(res) != null)
                        resultExtras.putAll(CommandResult.getResult(res));
                    if(CommandResult.getError(res) != null) {
                        Bundle errorChain = BundleUtils.getOrCreateBundle(resultExtras, "ErrorChain");
                        // Keys follow the chain's current size, so errors land at "0", "1" and
                        // onward, which BundleAdapter reads as an array.
                        errorChain.putBundle(String.valueOf(errorChain.size()), CommandResult.getError(res).toBundle());
                    }
                }
                updateResultCode(CommandResult.getStatus(res));
                break;
            default:
                break;
        }
    }
}
