/*
 * Turns handler names and feed URIs taken from JSON, strings, URLs, parcels or deep links into
 * concrete handler objects, then starts the activity that shows them. The factory picks a subclass
 * by substring match on the name and stores the name and feed URI on it. getIntent then parcels
 * the handler itself into an Intent along with its string extras, and navigate starts that Intent
 * or shows a toast. Deep-link payloads are decoded into handlers, which are either shown at once
 * or queued until the current activity is ready. Loading and auth callbacks are passed on to the
 * attached fragment, which is null unless a subclass supplies one.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthBrowserHandler;
import com.lanmetra.thechurchapp.auth.AuthLoginHandler;
import com.lanmetra.thechurchapp.auth.AuthSession.AuthEvent;
import com.lanmetra.thechurchapp.dataObjects.BackNavigation;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.appDetail.AppDetailHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.feedback.FeedbackHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.internal.auth.AuthDebugHandler;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.locationSettings.LocationSettingsHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.thechurchapp.media.MediaDownloadsHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.MarginUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlHelper;
import com.lanmetra.util.config.ConfigHolder;
import com.lanmetra.util.net.HttpHeader;
import com.lanmetra.widgets.showcase.PromptHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NavigationHandler extends ActionHandler implements Parcelable
{
	private static final String TAG = "NavigationHandler";
	
	/**
	 * Intent extra key under which getIntent stores this handler as a Parcelable; the target side
	 * can rebuild it through CREATOR.
	 */
	public static final String   KEY_HANDLER_PARCEL = "keyHandlerParcel";
	public static final String   KEY_INTENT_SUPPRESS_ACTIONBAR = "suppress_actionbar";
	/**
	 * Values under this key and the media-search key are read from the launching activity's intent
	 * in getIntent and carried into the next one, so the association follows a chain of screens.
	 */
	public static final String	KEY_INTENT_ASSOCIATED_APPKEY = "associated_appkey";
	public static final String	KEY_INTENT_ASSOCIATED_MEDIA_SEARCH = "associated_mediasearch";
	
	// =============================================
	// Member Variables
	// =============================================
	
    protected HandlerType type = HandlerType.Undefined;
    protected URL shortUrl;
    /**
     * String pairs copied into every Intent built by getIntent; setExtra keeps blank keys and
     * values out, and copy gives each copy its own map.
     */
    protected HashMap<String, String> extras = new HashMap<String, String>();
    private Context context;
    /**
     * Sent as the "modifier" extra of the Intent; reset to null by clearData and reuse.
     */
    private String modifier;
    /**
     * The name as last set through setHandlerName; toString returns it, so it is null after
     * clearData or reuse.
     */
    private String originalHandler;
	
    /**
     * setTitle creates the header on demand, and getHeaderStyle falls back to NONE while it is
     * absent.
     */
    @Expose
    public Header			header;
    @Expose
    public BackNavigation	backNavigation;
    
    // =============================================
    // Constructors
    // =============================================

    protected NavigationHandler()
    {
    	
    }
    
    // =============================================
    // Static Methods
    // =============================================
    
    public static NavigationHandler CreateHandler(JsonObject contentJson)
    {
    	NavigationHandler handler = null;
    	String  handlerString = StringUtils.getString(contentJson, "handler");
    	
    	// An exact "list" name goes to TableHandler's own JSON factory, which receives the whole
    	// object instead of just a name and URL.
    	if ("list".equals(handlerString))
    	{
    		handler = TableHandler.CreateHandler(contentJson);
    	}
        else
    	{
    		String contentUrl = StringUtils.getString(contentJson, "url");
    		// "contentUrl" matters only when it names a PDF. Then it replaces "url", and a browser
    		// handler becomes a PDF handler. For example, handler "internalBrowser" with
    		// contentUrl ".../guide.pdf" yields a PDFHandler on that file.
    		String content = StringUtils.getString(contentJson, "contentUrl");
    		if (content != null)
    		{
    			Uri    uri  = Uri.parse(content);
    			// The name is lowercased before the test, so any name containing "browser" in any
    			// case qualifies; other handlers keep "url" even when contentUrl is a PDF.
    			if (isPDF(uri) && handlerString != null && handlerString.toLowerCase().contains("browser"))
    			{
    				contentUrl = content;
    				handlerString = "pdf";
    			}
    		}
    		handler = CreateHandler(handlerString, contentUrl);
    	}
    	
    	return handler;	
    }    

	public static NavigationHandler CreateHandler(String handlerName, String feedUri)
	{
		// A null string gives a null Uri, so the handler keeps no feed URI.
		Uri uri = null;
		
		if (feedUri != null)
			uri = Uri.parse(feedUri);
		
		return CreateHandler(handlerName, uri);
	}	
	
	public static NavigationHandler CreateHandler(String handlerName, URL feedUrl)
	{
		Uri uri = null;
		
		// The URL is converted through its external form; a null URL leaves the handler without a
		// feed URI.
		if (feedUrl != null)
			uri = Uri.parse(feedUrl.toExternalForm());
		
		return CreateHandler(handlerName, uri);
	}	   

    public static NavigationHandler CreateHandler(String handlerName, Uri feedUri)
    {
        NavigationHandler handler = null;
        
        // A null name always returns null, and so does a name that no branch matches.
        if (handlerName != null)
        {
	        // The first matching branch wins, and matching is a case-sensitive substring test, so
	        // order matters where one key contains another: "notes" is tested before "note" and
	        // "inboxDetail" before "inbox". A feed URI with a pdf extension gives a PDFHandler
	        // whatever the name says. "app" must match the whole name ignoring case, so "appUser"
	        // is not an AppHandler. "nohandler" gives a plain NavigationHandler.
	        if (handlerName.contains("pdf") || isPDF(feedUri))
	        	handler = new PDFHandler();
	        else if (handlerName.contains("subtabs"))
	        	handler = new SubtabsHandler();
	        else if (handlerName.contains("grid"))
	        	handler = new TableHandler(DisplayOptions.Style.Grid);
	        else if (handlerName.contains("grouped"))
	        	handler = new TableHandler();
	        else if (handlerName.contains("plain"))
	        	handler = new TableHandler();
	        else if (handlerName.contains("carousel"))
	        	handler = new CarouselTableHandler();
	        else if (handlerName.contains("reader"))
				handler = new ReaderHandler();
	        else if (handlerName.contains("table"))
	        	handler = new TableHandler();
	        else if (handlerName.contains("list"))
	        	handler = new TableHandler();
	        else if (handlerName.contains("authBrowser"))
	        	handler = new AuthBrowserHandler();
	        else if (handlerName.contains("authLogin"))
	        	handler = new AuthLoginHandler();
	        else if (handlerName.contains("appDetail"))
	        	handler = new AppDetailHandler();	        	
	        else if (handlerName.contains("detail"))
	        	handler = new MediaDetailHandler();
	        else if (handlerName.contains("eventDetail"))
	        	handler = new EventDetailHandler();
	        else if (handlerName.contains("mediaDetail"))
	        	handler = new MediaDetailHandler();
			else if (handlerName.contains("internalBrowser"))
				handler = new InternalBrowserHandler();
	        else if (handlerName.contains("externalBrowser"))
	        	handler = new ExternalBrowserHandler();
	        else if (handlerName.contains("browser"))
	        	handler = new BrowserHandler();
	        else if (handlerName.contains("rss"))
	        	handler = new RssHandler();
	        else if (handlerName.contains("atom"))
	        	handler = new RssHandler();
	        else if (handlerName.contains("locationSettings"))
	            handler = new LocationSettingsHandler();
	        else if (handlerName.contains("locations"))
	            handler = new LocationsHandler();
	        else if (handlerName.contains("more"))
	        	handler = new MoreHandler();
	        else if (handlerName.contains("audio"))
	        	handler = new PlaylistHandler(HandlerType.PlayAudio);
	        else if (handlerName.contains("video"))
	        	handler = new PlaylistHandler(HandlerType.PlayVideo);
	        else if (handlerName.contains("rtsp"))
	        	handler = new PlaylistHandler(HandlerType.PlayVideo);
	        else if (handlerName.contains("mediaDownloads"))
	        	handler = new MediaDownloadsHandler();
	        else if (handlerName.contains("email"))
	        	handler = new EmailHandler();
	        else if (handlerName.contains("phone"))
	        	handler = new PhoneHandler();
	        else if (handlerName.contains("defaultShare"))
	        	handler = new ShareHandler(ShareHandler.ShareType.DEFAULT_SHARE);
	        else if (handlerName.contains("htmlShare"))
	        	handler = new ShareHandler(ShareHandler.ShareType.HTML_SHARE);
	        else if (handlerName.equalsIgnoreCase("app"))
	        	handler =  new AppHandler();
	        else if (handlerName.contains("home"))
	        	handler =  new ApplicationStructure();
	        else if (handlerName.contains("inboxDetail"))
	        	handler = new InboxDetailHandler();
	        else if (handlerName.contains("inbox"))
	        	handler = new InboxHandler();
	        else if (handlerName.contains("notes"))
	        	handler = new NoteListHandler();
	        else if (handlerName.contains("note"))
	        	handler = new NoteHandler();
	        else if (handlerName.contains("notification"))
	        	handler = new NotificationHandler();
	        else if (handlerName.contains("settings"))
	        	handler = new SettingsHandler();
	        else if (handlerName.contains("appUser"))
	        	handler = new AppUserHandler();
	        else if (handlerName.contains("feedback"))
	        	handler = new FeedbackHandler();
	        else if (handlerName.contains("prompt"))
	        	handler = new PromptHandler();
	        else if (handlerName.contains("chat"))
	        	handler = new ChatHandler();
	        else if (handlerName.contains("nohandler"))
	        	handler = new NavigationHandler();
	        
	        if (handler != null)
		    {
		    	// setHandlerName also records originalHandler. The feed URI is assigned directly
		    	// rather than through setFeedUri, so checkFeedUri does not run and type is not
		    	// switched to PDF here.
		    	handler.setHandlerName(handlerName);
		    	
		    	if (feedUri != null)
		    		handler.feedUri = feedUri;
		    }
        }
           
        return handler;
    }

    
    // =============================================
    // Parcelling
    // =============================================
    
    /**
     * This field is needed for Android to be able to create new objects, individually or as arrays.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandlerCreator();
    
    public static class NavigationHandlerCreator implements Parcelable.Creator<NavigationHandler> 
    {
        public NavigationHandler createFromParcel(Parcel in) 
        {
            return createParceledHandler(in); 
        }

        public NavigationHandler[] newArray(int size) 
        {
            return new NavigationHandler[size];
        }
    }
    
    public static NavigationHandler createParceledHandler(Parcel parcel)
    {
        // The parcel must begin with the handler name and then the feed URI string (null allowed).
        // They are read first so the factory can pick the subclass before readFromParcel consumes
        // the rest.
        String handlerName = parcel.readString();
        Uri feedUri = null;
        String s = parcel.readString();
        if (s != null)
            feedUri = Uri.parse(s);
        
        NavigationHandler handler = CreateHandler(handlerName, feedUri);
        
        // a name the factory doesn't know gives a plain handler, as copy() does
        if (handler == null)
        {
            handler = new NavigationHandler();
            handler.handlerName = handlerName;
            handler.feedUri = feedUri;
        }
        
        // Reads the remaining fields from the position right after the name and URI strings.
        handler.readFromParcel(parcel);
        return handler;
    }

    // =============================================
    // Properties
    // =============================================
    
    public void setFeedUri(String feedUri)
    {
    	// A blank or null string is ignored and the current feed URI is kept; surrounding
    	// whitespace is trimmed before parsing.
    	if (StringUtils.isNotEmpty(feedUri))
    	{
    		setFeedUri(Uri.parse(feedUri.trim()));
    	}
    }
    
	@Override
	public void setFeedUri(Uri feedUri) 
	{
		this.feedUri = feedUri;
		
		// Runs after the assignment because it inspects getFeedUri().
		checkFeedUri();
	}    
	
    private void checkFeedUri()
    {
		// Only a "pdf" extension changes type; any other URI leaves the previous type, so a
		// handler once marked PDF stays PDF until reuse.
		String extension = HttpUtils.getExtension(getFeedUri());
		if (extension != null && extension.equals("pdf"))
			this.type = HandlerType.PDF;
    }
	
    public void setFeedUri(URL url)
    {
    	// The URL must be non-null, since toExternalForm is called on it.
    	this.feedUri = Uri.parse(url.toExternalForm());
    	
    	checkFeedUri();
    }
    
	public void setHandlerName(String handlerName)
	{
		super.setHandlerName(handlerName);
		
		// Reads the field back after super has set it, so originalHandler holds whatever form
		// super stored.
		this.originalHandler = this.handlerName;
	}
    
    public NavigationHandler copy()
    {
    	// Rebuilding through the factory gives the copy the subclass its name selects, in default
    	// state. Only the fields below are carried over, so header and backNavigation are not
    	// copied.
    	NavigationHandler handler = CreateHandler(handlerName, feedUri);
    	
    	if (handler == null)
    	{
    		handler = new NavigationHandler();
    		handler.handlerName = this.handlerName;
    		handler.feedUri = this.feedUri;
    	}
    	
    	handler.context           = context;
    	handler.type              = type;
    	handler.shortUrl          = shortUrl;
    	handler.modifier          = modifier;
    	handler.originalHandler   = originalHandler;
    	// A new map, so extras later added to the copy, for example by getIntent, do not show up
    	// on the original.
    	handler.extras            = new HashMap<String,String>(extras);
    	
    	return handler;
    }
    
    public void setShortUrl(URL shortUrl)
    {
    	this.shortUrl = shortUrl;
    }
    
    public void setShortUrl(String shortUrl)
    {
        try
        {
        	// An empty string leaves the field untouched; a malformed one is logged and also keeps
        	// the previous value.
        	if (StringUtils.isNotEmpty(shortUrl))
        	{
	            this.shortUrl = new URL(shortUrl);
        	}
        }
        catch (MalformedURLException e)
        {
        	Log.e(TAG, e.toString());
        }
    }
    
    public URL getShortUrl()
    {
    	return this.shortUrl;
    }
    
    public String getTitle()
    {
    	return (header != null) ? header.title : null;
    }
	
	public String toString()
	{
		return originalHandler;
	}	
	
	public void setTitle(String title)
	{
		if (header == null)
			header = new Header();
		
		header.title = title;
	}
    
    // =============================================
    // ActionHandler Members
    // =============================================     
	
	public void clearData()
	{
		// Clears header, back navigation, modifier and original name but keeps type, feed URI,
		// short URL and extras. reuse does the reverse for most of these.
		super.clearData();
		
		header         = null;
		backNavigation = null;
		this.modifier  = null;
		this.originalHandler = null;
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		
		// The header is destroyed before the reference is dropped.
		if (header != null)
			header.destroy();
		
		header = null;
	}
	
    protected void onParseCompleted()
    {
    	super.onParseCompleted();
    	
		HandlerFragment handlerFragment = getFragment();
		// Content is initialised only once the fragment has a view; a fragment whose view does not
		// exist yet is left alone.
		if (handlerFragment != null && handlerFragment.getView() != null)
			handlerFragment.initializeContent();    		    	
    }
    
    public boolean supportsActionItem(int resId)
    {
    	return false;
    }
    
    public boolean onActionItemClicked(int resId)
    {
    	return false;
    }
	
	/**
	 * getIntent builds its explicit Intent for this class, so overriding it changes where navigate
	 * goes.
	 */
	public Class<?> getTargetActivityClass()
	{
		return FragmentHostActivity.class;
	}

	public HandlerType getHandlerType()
	{
		return type;
	}
	
	public void forceExternal()
	{
		// Only an internal browser is switched; every other type is left as it is.
		if (type == HandlerType.InternalBrowser)
			type = HandlerType.ExternalBrowser;
	}

	/*===============*
	 * Navigation
	 *===============*/
	
	public void reuse()
	{
		// Resets identity and navigation state so the object can be filled again, but leaves
		// header and backNavigation in place. extras is cleared in place, so an earlier copy keeps
		// its own map.
		context        = null;
		this.type         = HandlerType.Undefined;
		this.feedUri      = null;
		this.shortUrl     = null;
		this.modifier     = null;
		this.handlerName  = null;
		this.originalHandler = null;
		this.extras.clear();
	}
	
    public void navigate(Context context)
    {
    	// Uses the unavailable-content message and adds no extra flags.
    	navigate(context, R.string.error_content_is_unavailable, 0);
    }

    public void navigate(Context context, int errorMessageId, int intentFlags)
    {
    	// A null intent, or one that no installed activity can resolve, counts as unhandled and
    	// shows errorMessageId as a toast instead of throwing.
    	boolean handled = false;
    	
		Intent intent = getIntent(context);
		
		if (intent != null)
		{
			if (intent.resolveActivity(context.getPackageManager()) != null)
			{
				// These flags are added on top of any that getIntent already set, such as
				// NEW_TASK.
				intent.addFlags(intentFlags);
				context.startActivity(intent);
				
				handled = true;
			}
		}

		if (!handled)
		{
			MarginUtils.showToast(context, context.getString(errorMessageId));
		}
    }    
	
	public Intent getIntent(Context context)
	{
		Intent intent = new Intent(context, getTargetActivityClass());
	    		
		if (feedUri != null)
		{
			// An empty URI is kept as it is; any other is replaced by its normalised form. This
			// changes the handler's own feedUri as well as the parcelled one.
			if (!feedUri.equals(Uri.EMPTY))
			{
				// created normalized version of url and store in this instance
				
				this.feedUri = UrlHelper.normalize(feedUri);
			}
		}
		
		// The handler parcels itself, so everything it writes, including the normalised feed URI,
		// travels to the target activity.
		intent.putExtra(NavigationHandler.KEY_HANDLER_PARCEL, this);
		intent.putExtra("modifier", modifier);
		
		// also add associated_appkey if available.

		if ((context instanceof Activity) && (!(this instanceof AppHandler) && !(this instanceof ApplicationStructure)))
		{
			// The association keys are taken from the caller's intent only when the context is an
			// Activity and the handler is neither AppHandler nor ApplicationStructure. They are
			// stored in extras, so they stay on this handler for later navigations too.
			Activity activity = (Activity) context;
			
			String associatedKey = activity.getIntent().getStringExtra(KEY_INTENT_ASSOCIATED_APPKEY);

			if (associatedKey != null)
				setExtra(KEY_INTENT_ASSOCIATED_APPKEY, associatedKey);
			
			String associatedMediaSearch = activity.getIntent().getStringExtra(KEY_INTENT_ASSOCIATED_MEDIA_SEARCH);
			if (associatedMediaSearch != null)
				setExtra(KEY_INTENT_ASSOCIATED_MEDIA_SEARCH, associatedMediaSearch);
		}

		
		// Extras are added after the association step so that those keys are included.
		putExtrasInIntent(intent);
		
		// can only use Intent.FLAG_ACTIVITY_NEW_TASK when starting w/ application context.
		// this will allow us to start the activity outside of an Activity (e.g. handling a push notification)
		
		if (context instanceof Application)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return intent;
	}
	
	public void resetFragment()
	{
		
	}
	
	public HandlerFragment getFragment()
	{
		return null;
	}
	
	public Header.HeaderStyle getHeaderStyle()
	{
		return (header != null) ? header.getStyle() : Header.HeaderStyle.NONE;
	}
	
	private void putExtrasInIntent (Intent intent)
	{
		Iterator<?> it = extras.entrySet().iterator();
	    while (it.hasNext()) 
	    {
	        // Every key and value becomes a string extra; setExtra ensures neither is blank.
	        Map.Entry<Object, Object> pair = (Map.Entry<Object,Object>)it.next();
	        intent.putExtra(pair.getKey().toString(), pair.getValue().toString());
	    }
	}
	
	public void setExtra(String key, String val)
	{
		// Both arguments must be non-null because they are trimmed first. A key or value that is
		// empty after trimming is dropped silently, so setExtra(" a ", "  ") stores nothing. A
		// repeated key replaces the earlier value.
		key = key.trim();
		val = val.trim();
		
		if ("".equals(key))
			return;
		
		if ("".equals(val))
			return;
		
		extras.put(key, val);
	}
	
	public void setExtraWithRootAppAssociation()
	{
		// AppHandler instances never get the association; any other handler stores the root
		// instance's app key.
		if (this instanceof AppHandler)
			return;
		
		setExtra(KEY_INTENT_ASSOCIATED_APPKEY, ApplicationInstance.getRootInstance().getAppKey());
	}
	
	public void setExtraWithMediaSearchAssociation()
	{
		if (this instanceof AppHandler)
			return;
		
		// Stores the root instance's app key as the value for the media-search key.
		setExtra(KEY_INTENT_ASSOCIATED_MEDIA_SEARCH, ApplicationInstance.getRootInstance().getAppKey());
	}
	
	public void setExtraWithSuppressActionBar()
	{
		if (this instanceof AppHandler)
			return;
		
		// Stores the root instance's app key as the value for the suppress-actionbar key.
		setExtra(KEY_INTENT_SUPPRESS_ACTIONBAR, ApplicationInstance.getRootInstance().getAppKey());
	}
	
	public static void navigate(NavigationHandler handler, Context context)
	{
		// A null handler shows R.string.error_handler_content here rather than the
		// unavailable-content message.
		navigateOrShowError(handler, context, R.string.error_handler_content, 0);
	}
	
	public static void navigate(TableRow row, Context context)
	{
		// A row whose handler is not a NavigationHandler is treated as null and ends in the error
		// toast.
		NavigationHandler handler = (row.getHandler() instanceof NavigationHandler) ? (NavigationHandler)row.getHandler() : null;
		navigate(handler, context);
	}
	
	public static void navigate(String handlerName, String feedUri, Context context)
	{
		// An unknown name gives null from the factory, which also ends in the error toast.
		NavigationHandler handler = CreateHandler(handlerName, feedUri);
		navigate(handler, context);
	}

	public static void navigate(String handlerName, URL feedUri, Context context)
	{
		NavigationHandler handler = CreateHandler(handlerName, feedUri);
		navigate(handler, context);
	}
	
	// =============================================
	// Data Loading
	// =============================================
	
	public void loadDataFailed(DataError dataError)
	{
		super.loadDataFailed(dataError);
        
        HandlerFragment fragment = getFragment();
        
        if (fragment != null)
        	fragment.showError(dataError);
	}
	
	public boolean loadData(String feedUrl)
	{
		// Captured before super changes the state, so the delayed check can tell a download
		// started by this call from one that was already running.
		final DataState previousState = dataState;
		
		boolean loading = super.loadData(feedUrl);
		
		if (loading)
		{
		    // The loading view appears only if, 200 ms later on the main thread, the state is
		    // still DOWNLOADING and was not DOWNLOADING before the call. A load that finishes
		    // within 200 ms, or a repeat call during a running download, shows nothing.
		    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() 
			{
			    @Override
			    public void run() 
			    {
					if (dataState == DataState.DOWNLOADING && previousState != dataState)
					{
			            HandlerFragment fragment = getFragment();			            
			            if (fragment != null)
			            	fragment.showLoading();
					}
			    }
			}, 200);	
		}		
		
		return loading;
	}
	
	protected AuthEvent onReceiveAuthEvent(Intent intent)
	{
		AuthEvent eventType = super.onReceiveAuthEvent(intent);

		// Only LOADING is acted on; every event is returned unchanged to the caller.
		switch (eventType)
		{
			case LOADING:
				HandlerFragment fragment = getFragment();
				if (fragment != null)
					fragment.showLoading();
				break;
		}
		
		return eventType;
	}	
	
	// =============================================
	// Content Queueing
	// =============================================	
	
	private static void queueSapHandler(final ActionHandler sapHandler)
	{
		
		
		// Waits 200 ms on the main thread, then decides between showing now and queuing, based on
		// whichever activity is current at that moment.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() 
		{
			public void run() 
			{
				// make sure that the last handler is a NavigationHandler, and if so, associate our app key

				ActionHandler lastHandler = (sapHandler instanceof NavigationHandler) ? sapHandler : null;
				
				if (lastHandler != null)
					((NavigationHandler)lastHandler).setExtraWithRootAppAssociation();
				
				// The handler is shown now only if an activity exists, that activity is not the
				// splash screen unless the config flag below is enabled, and it is not
				// MainActivity unless its content was initialised recently. Otherwise a non-null
				// handler goes on the shared queue.
				Activity activity = TheChurchApp.getCurrentActivity();
				
				// only process if the current activity is not the main activity, or if it is and MainActivity has initialized content
				// also, make sure the SplashActivity has been passed with H6TBW5 enabled or vice versa
				
				if (activity != null && (!(activity instanceof SplashActivity) || 
						ConfigHolder.getInstance().isEnabled("H6TBW5")) && (!(activity instanceof MainActivity) || 
								((MainActivity)activity).contentInitializedRecently))
				{
					// MainActivity shows the handler inside itself; any other activity navigates
					// to it, and a null handler ends in the unavailable-content toast.
					if (activity instanceof MainActivity)
						((MainActivity)activity).showHandler(lastHandler);
					else
						NavigationHandler.navigateOrShowError((NavigationHandler)lastHandler, activity, R.string.error_content_is_unavailable, 0);
				}
				else if (lastHandler != null)
					TheChurchApp.queuedHandlers.add(lastHandler);
			}
		}, 200);	    
	}
	
	public static void queueSapHandlers(List<ActionHandler> handlers)
	{
		if (handlers != null)
		{
			// Each handler gets its own post with the same delay, and they are posted one after
			// another, so they run in list order.
			for (ActionHandler sapHandler : handlers)
				queueSapHandler(sapHandler);	
		}
		
	}
	
	
	// =============================================
	// SAPH6 Handlers
	// =============================================	
	
	public static List<ActionHandler> getSapHandlersFromBase64String(String base64LeftOvers)
	{
		// Null or empty input, undecodable Base64 and an empty decoded string all return null
		// rather than an empty list.
		if(!StringUtils.isNotEmpty(base64LeftOvers))
			return null;
		
		String jsonStr = null;
		try
		{
			// Decoded with the URL-safe Base64 alphabet, which suits a URI path segment; the bytes
			// become text in the platform default charset.
			jsonStr = new String(Base64.decode(base64LeftOvers, Base64.URL_SAFE));
		}
		catch(Exception e) { }
		
		if(!StringUtils.isNotEmpty(jsonStr))
			return null;
		
		ArrayList<ActionHandler> handlers = new ArrayList<ActionHandler>();
		
		// handle and add app key
		AppHandler appHandler = new AppHandler(ApplicationInstance.getCurrentInstance().appKey);
		// The same decoded JSON is parsed three times: by an AppHandler for request headers, by an
		// AuthDebugHandler for custom tokens, and as a one-element array for the navigation
		// handler.
		appHandler.parseJson(jsonStr);
		HashMap<String, String> headers = appHandler.headers;
		if(headers != null)
		{
			for(Map.Entry<String, String> entry : headers.entrySet())
			{
				// an outside link may only set the app's own "sap-" headers, not e.g. Authorization or Cookie
				if(entry.getKey() == null || !entry.getKey().toLowerCase(Locale.US).startsWith("sap-"))
					continue;
				
				// Accepted headers are registered through HttpUtils.addHeader. The prefix test
				// lowercases the key first, so "SAP-Region" is kept as well.
				HttpUtils.addHeader(new HttpHeader(entry.getKey(), entry.getValue()));
			}
		}
		
		AuthDebugHandler authHandler = new AuthDebugHandler();
		authHandler.parseJson(jsonStr);
		
		// handle other handler
		ActionHandler navHandler = null;
		try
		{
			jsonStr = String.format("[%s]", jsonStr); // wrap jsonStr with brackets to make it an array
			// Failures during creation are logged and leave navHandler null.
			navHandler = ActionHandler.CreateHandler(jsonStr);
			Log.d(TAG, "ActionHandler is "+((navHandler == null)?"NULL":"NOT NULL"));
		}
		catch(Exception e) { Log.w(TAG, "Deep link handler could not be created", e); }
		// Only a NavigationHandler is kept, and it goes first. The auth handler follows only when
		// custom tokens were parsed, so from here the list may be empty but is never null.
		if(navHandler instanceof NavigationHandler)
			handlers.add(navHandler);
		
		if(authHandler.getCustomTokens() != null)
			handlers.add(authHandler);
		
		return handlers;
	}
	
	public static List<ActionHandler> getSapHandlersFromUri(Uri url)
	{
		if(url != null &&
				("saph6tbw5".equals(url.getScheme())
				|| "lanmetra".equals(url.getScheme()))
				&& "sap".equals(url.getHost()) 
				&& url.getPathSegments() != null && url.getPathSegments().size() > 0)
		{
			String base64LeftOvers = url.getPathSegments().get(0);
			
			return getSapHandlersFromBase64String(base64LeftOvers);
		}
		return null;
	}
	
	public static boolean isPDF(Uri uri)
	{
		String extension = HttpUtils.getExtension(uri);
		// A null extension counts as not PDF; only an extension exactly equal to "pdf" matches.
		return extension != null && extension.equals("pdf");
	}
	
	/**
	 * Check to make sure that the requested handler can be supported before loading it, and navigate to it if possible.
	 * @param handlerName	name of the handler to load
	 * @param handler		the handler object to load
	 * @param context		the context to start the request from
	 */
	public static void loadHandler(String handlerName, NavigationHandler handler, Context context)
	{
		// confirm that the handler is still downloadable
		
        if (handler != null && handler.getHandlerName() != null && handler.getFeedUri() != null)
        {
        	// navigate to new fragment to download this data
        	
        	navigateOrShowError(handler, context);
        }
	}	
	
	public static void navigateOrShowError(NavigationHandler handler, Context context)
	{
		navigateOrShowError(handler, context, R.string.error_content_is_unavailable, 0);
	}
	
	/**
	 * Show the handler if not null.  If null, show the specified error message.
	 */
	public static void navigateOrShowError(NavigationHandler handler, Context context, int errorMessage, int intentFlags)
	{	
		// A null handler only shows the toast; a non-null one can still fail inside navigate and
		// show the same message.
		if(handler != null)
			handler.navigate(context, errorMessage, intentFlags);
		else
			MarginUtils.showToast(context, context.getString(errorMessage));
	}	
}
