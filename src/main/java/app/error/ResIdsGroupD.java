package app.error;

public abstract class ResIdsGroupD
{

    /**
     * Fixed resource ids that must equal the generated ids for the app's resources.
     */
    public static int firstId = 0x7f130071;
    public static int secondId = 0x7f13030f;
}
