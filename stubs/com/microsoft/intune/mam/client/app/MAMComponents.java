// Stand-in for the Microsoft Intune App SDK (MAM), which no registry serves. It answers as a
// device where no Intune company portal is installed: the agent is not outdated and there is no
// MAM component (no enrolled user).
package com.microsoft.intune.mam.client.app;

public final class MAMComponents {
    private MAMComponents() {
    }

    public static <T> T get(Class<T> componentClass) {
        return null;
    }

    public static boolean getAgentOutdated() {
        return false;
    }

    public static String getAgentOutdatedMessage() {
        return null;
    }
}
