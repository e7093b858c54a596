/*
 * Common contract of the policy classes here; each shown implementation returns null from both
 * calls.
 */
package app.policy;

import android.os.Bundle;

import com.pelsavio.dalvavan.server.foundation.Error;

/**
 * 安装和卸载相关的接口
 */
public interface PolicyHandler {
    public Bundle uninstall(Bundle args) throws Error;
    public Bundle install(Bundle args) throws Error;
}
