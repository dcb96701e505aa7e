// Stand-in for the Microsoft Intune App SDK (MAM), which no registry serves: the user that is
// enrolled in MAM.
package com.microsoft.intune.mam.policy;

public interface MAMUserInfo {
    String getPrimaryUser();
}
