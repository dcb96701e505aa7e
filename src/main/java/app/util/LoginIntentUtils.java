/*
 * Reports a finished login to the calling screen. Each method copies the user collection, new user
 * and new password variables from the login collection or object into an Intent and sets it as the
 * host's result with code 10. When the login file name contains ##STARTREPLICA##, the host screen
 * is finished before the result is set. A null host skips both the finishing and the result.
 */
package app.util;

import android.content.Intent;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.ActivityHost2;

public abstract class LoginIntentUtils
{
    public static void sendCollectionLoginResult(IXoneCollection collLogin, String fileLogin, ActivityHost2 activityHost)
    {
        if(fileLogin.contains("##STARTREPLICA##") && activityHost != null)
        {
            activityHost.finishScreen();
        }

        Intent intent = new Intent();
        // Each variable is cast to String, so a non-null value of another type throws
        // ClassCastException.
        intent.putExtra( "##LOGIN_USERCOLL##", (String)collLogin.getVariables( "##LOGIN_USERCOLL##" ) );
        intent.putExtra( "##LOGIN_NEWUSER##", (String)collLogin.getVariables( "##LOGIN_NEWUSER##" ) );
        intent.putExtra( "##LOGIN_NEWPASS##", (String)collLogin.getVariables( "##LOGIN_NEWPASS##" ) );

        if( activityHost != null )
        {
            activityHost.setActivityResult(10, intent);
            activityHost.setRequestedOrientation2(-255);
        }
    }

    public static void sendObjectLoginResult (IXoneObject objLogin, String fileLogin, ActivityHost2 activityHost)
    {
        if(fileLogin.contains("##STARTREPLICA##") && activityHost != null)
        {
            activityHost.finishScreen();
        }

        Intent intent = new Intent();
        intent.putExtra( "##LOGIN_USERCOLL##", (String)objLogin.getVariables( "##LOGIN_USERCOLL##" ) );
        intent.putExtra( "##LOGIN_NEWUSER##", (String)objLogin.getVariables( "##LOGIN_NEWUSER##" ) );
        intent.putExtra( "##LOGIN_NEWPASS##", (String)objLogin.getVariables( "##LOGIN_NEWPASS##" ) );

        IXoneCollection ownerCollection = objLogin.getOwnerCollection();

        if( ownerCollection != null )
        {
            // The object variant also passes the object's position within its owner collection,
            // when it has one.
            intent.putExtra("##LOGIN_COLL_OBJECT_INDEX##", ownerCollection.ObjectIndex( objLogin ) );
        }

        if( activityHost != null )
        {
            activityHost.setActivityResult(10, intent);
            activityHost.setRequestedOrientation2(-255);
        }
    }
}
