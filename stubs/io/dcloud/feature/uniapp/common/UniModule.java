// Stand-in for the uni-app runtime, which no registry serves: the base of a native module.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    /** Set by the runtime when it creates the module. */
    public UniSDKInstance mUniSDKInstance;
}
