/*
 * Runs one command from a context, a type string and a parameter Bundle, returning a response
 * Bundle or throwing Error.
 */
package commands;

import android.content.Context;
import android.os.Bundle;

import com.pelsavio.dalvavan.server.foundation.Error;

public interface CommandHandler {
    Bundle execute(Context context, String commandType, Bundle params) throws Error;
}
