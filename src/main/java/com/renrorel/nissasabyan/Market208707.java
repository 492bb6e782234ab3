package com.renrorel.nissasabyan;

import android.content.Context;
import android.widget.Toast;

/**
 * Provides method to open the configured store link, either in the store app on the device
 * or through a backup web link.
 */
public class Market208707 {

	/**
	 * Entry point for the class. Opens the store link for the current store, falling back
	 * to a web link if the store scheme cannot be opened.
	 * @param context Current context or activity.
	 */
    public void runIntent(final Context context) {
       final String storeSublink = context.getApplicationContext().getResources().getString(R.string.Market208707_sublink);
        if (MarketLinks.isAmazonStore())
        {
            //Application is running on the Amazon store
            //Attempt convert referrer to an Amazon link
            String appId = MarketLinks.extractId(storeSublink);
            // An empty id means no Amazon link can be built, so the user gets a toast instead.
            if (appId.length() > 0)
            {
                final String AMAZON_MARKET_LINK = "amzn://apps/";
                final String AMAZON_MARKET_LINK_BACKUP = "http://www.amazon.com/gp/mas/dl/";
                MarketLinks.openLink(context, AMAZON_MARKET_LINK + appId, AMAZON_MARKET_LINK_BACKUP + appId);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.isAlternateStore())
        {
            //Application is running on an alternate store
            //Attempt to resolve the link for that store
            String sublink = MarketLinks.resolveLink(context, storeSublink);

            // A null or empty link opens nothing, and unlike the Amazon branch shows no toast.
            if(sublink != null && !sublink.equals(""))
                MarketLinks.openLink(context, sublink, sublink);
        }

        else
        {
            //Default open link in Google Play
            final String marketScheme = "market://";
            final String marketLink = marketScheme + storeSublink;

            //Ensure propper prefix on backup link: explains differences between search, details, developer links
            String backupLink;
            if (storeSublink.startsWith("details?") || storeSublink.startsWith("developer?"))
            {
                //If link starts with details? or developer?, then assume appropriate google play prefix
                backupLink = "http://play.google.com/store/apps/" + storeSublink;
            }
            else if (storeSublink.startsWith("dev?"))
            {
                // Also under store/apps, but this prefix builds an https link.
                backupLink = "https://play.google.com/store/apps/" + storeSublink;
            }
            else
            {
                //If link starts with something else, assume that it is the store parameter
                backupLink = "http://play.google.com/store/" + storeSublink;
            }

            MarketLinks.openLink(context, marketLink, backupLink);
        }
    }
}
