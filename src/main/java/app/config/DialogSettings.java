/*
 * Reads dialog display options from the attributes of one XML config node at construction and
 * exposes them as final fields with matching getters.
 */
package app.config;

import app.core.XmlNode;
import app.util.StringUtils;

public final class DialogSettings
{
    public final boolean showProgressDialog;
    public final boolean showWaitDialog;
    public final String theme;
    public final String waitDialogText;

    public DialogSettings(final XmlNode configNode)
    {
        // The progress dialog gets false as its fallback, while the wait dialog below gets true.
        this.showProgressDialog = StringUtils.parseBoolean(
                configNode.getAttribute("show-progress-dialog"), false);
        this.showWaitDialog = StringUtils.parseBoolean(
                configNode.getAttribute("show-wait-dialog"), true);
        this.theme = configNode.getAttribute("theme");
        this.waitDialogText = configNode.getAttribute("wait-dialog-text");
    }

    public String getTheme()
    {
        return theme;
    }

    public String getWaitDialogText()
    {
        return waitDialogText;
    }

    public boolean isShowProgressDialog()
    {
        return showProgressDialog;
    }

    public boolean isShowWaitDialog()
    {
        return showWaitDialog;
    }
}
