package messaging;

public class MessageHandler extends android.os.Handler
{
	public MessageHandler(com.pelvera.android.framework.mainEntry m) { super(android.os.Looper.getMainLooper()); }
}
