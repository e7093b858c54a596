/*
 * Routes remote commands by name to handler objects and returns each handler's result bundle.
 * getInstance lazily builds one shared instance, and its constructor fills a Hashtable with the
 * default name-to-handler entries. dispatch looks up the name and calls execute with the
 * application context, command id and payload. Unknown names yield null, while an Error thrown by
 * a handler passes to the caller.
 */
package app.manager;

import android.content.Context;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.Error;

import java.util.Hashtable;

import commands.CommandHandler;
import commands.DeviceInfoCommand;
import commands.DeviceLockCommand;
import commands.EraseDeviceCommand;
import commands.InstallProfileCommand;
import commands.LicenseMergeCommand;
import commands.LocationInfoCommand;
import commands.MigratedCommand;
import commands.ReEnrollCommand;
import commands.SecurityInfoCommand;
import commands.UnEnrollCommand;
import commands.UpdateNowCommand;

public class CommandManager
{
    private static final String TAG = "DalvavanCommandManager";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance, and
     * later calls can skip the lock.
     */
    public static volatile CommandManager INSTANCE;

    public final Context context;

    public final Hashtable<String, CommandHandler> commands = new Hashtable<>();

    public CommandManager(Context context)
    {
        this.context = context.getApplicationContext();
        registerDefaultCommands();
    }

    /**
     * Only the first call's context is used; later callers get the existing instance whatever
     * context they pass.
     */
    public static CommandManager getInstance(Context context)
    {
        if (INSTANCE == null)
        {
            synchronized (CommandManager.class)
            {
                if (INSTANCE == null)
                {
                    INSTANCE = new CommandManager(context);
                }
            }
        }

        return INSTANCE;
    }

    /**
     * A null return means no handler is registered for cmd.
     */
    public Bundle dispatch(String cmd, String cmdId, Bundle payload) throws Error
    {
        Log.info(TAG, "dispatch cmd: " + cmd + ", payload: " + payload);
        CommandHandler command = getCommand(cmd);
        if (command == null)
        {
            Log.warn(TAG, "Unsupported cmd: " + cmd);
            return null;
        }

        return command.execute(context, cmdId, payload);
    }

    /**
     * Hashtable rejects a null key, so a null cmd throws NullPointerException instead of returning
     * null.
     */
    public CommandHandler getCommand(String cmd)
    {
        return commands.get(cmd);
    }

    /**
     * Hashtable.put replaces any handler already registered under cmd and rejects null for either
     * argument.
     */
    public void registerCommand(String cmd, CommandHandler command)
    {
        commands.put(cmd, command);
    }

    public void registerDefaultCommands()
    {
        registerCommand("DeviceInformation", new DeviceInfoCommand());
        registerCommand("DeviceLock", new DeviceLockCommand());
        registerCommand("EraseDevice", new EraseDeviceCommand());
        registerCommand("InstallProfile", new InstallProfileCommand());
        registerCommand("SecurityInfo", new SecurityInfoCommand());
        registerCommand("LocationInfo", new LocationInfoCommand());
        registerCommand("UpdateNow", new UpdateNowCommand());
        registerCommand("UnEnroll", new UnEnrollCommand());
        registerCommand("LicenseMerge", new LicenseMergeCommand());
        // A second name mapped to its own LicenseMergeCommand instance, so both names run the same
        // command code.
        registerCommand("MoveDomain", new LicenseMergeCommand());
        registerCommand("ReEnroll", new ReEnrollCommand());
        registerCommand("Migrated", new MigratedCommand());
    }
}
