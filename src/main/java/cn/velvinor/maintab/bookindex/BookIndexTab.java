/*
 * Supplies the book-index web-tab page addresses, using a locally saved HTML copy when one exists
 * and the remote page otherwise. The same call, when a network is active, sends a request to a
 * server-side HTML parser so that the page and its resources can be cached. The three getters that
 * have local copies share one flow: check the file under AppConstants.localWebRoot, choose the
 * address, then send the parser request through parserTask. downloadResources handles a parser
 * reply through the static downloadUtil and skips paths that resolve outside the web root. An
 * instance must exist first, because the constructor is what sets downloadUtil.
 */
package cn.velvinor.maintab.bookindex;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import cn.velvinor.app.AppConstants;
import cn.velvinor.service.http.HttpRequester;
import cn.velvinor.service.http.UrlParams;
import cn.velvinor.service.util.CommonUtils;
import cn.velvinor.tabview.download.DownloadUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookIndexTab implements WebTabCallback {
	
	Context mContext;
	/**
	 * Handler given to parserTask in the constructor; it is created with a reference back to this
	 * tab.
	 */
	private Handler handler=new BookIndexHandler(this);
    /**
     * Scratch field shared by the three page getters; each call overwrites it with the latest
     * parser request address.
     */
    private String parserUrl;
    /**
     * Static, so it is shared by all instances and by the static downloadResources. Each new
     * BookIndexTab replaces it with one bound to its own download manager, and it stays null until
     * the first instance is built.
     */
    private static DownloadUtil downloadUtil;
    private  com.readingjoy.downloadmanager.core.DownloadTaskManager mDownloadManager;
    private HttpRequester parserTask;

	public BookIndexTab(Context context) {
		mContext = context;
		// The handler field initializer has already run by this point, so parserTask receives a
		// non-null handler.
		parserTask=new HttpRequester(mContext,handler);
        downloadInit();
	}
    private void downloadInit(){
        mDownloadManager = new com.readingjoy.downloadmanager.core.DownloadTaskManager(mContext.getContentResolver(),
                mContext.getPackageName());
        downloadUtil = new DownloadUtil(mDownloadManager);
    }

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load every URL itself; this tab intercepts nothing.
		return false;
	}

	@Override
	public void destroy() {
		
	}

	/**
	 * Chooses the index page (sid=1). If recommand_index.html exists and
	 * AppConstants.localIndexUrl does not contain the app's private data-directory path, the local
	 * address is returned. If it does contain that path, the remote page is returned at once and
	 * no parser request is sent. If the file is missing, the remote page is returned and, when
	 * online, a parser request is still sent so the file can be fetched.
	 */
	public String getUrl() {
        String url, tempUrl;

        // 判断之前是否下载过本地文件，有则使用
        File localFile=new File(AppConstants.localWebRoot+"mobile/webview/bookIndex/recommand_index.html");
        if (localFile.exists()) {
            tempUrl=AppConstants.localIndexUrl;
            if(tempUrl.contains("/data/data/com.iyd.reader.book112043"))
                return "http://s.reader.example/mobile/webview/bookIndex?sid=1&v=3&ref=tab_jingxuan_rank_";
            else
                url=tempUrl;
        }
        else
            url="http://s.reader.example/mobile/webview/bookIndex?sid=1&v=3&ref=tab_jingxuan_rank_";

        //手动触发parserHtml检查和下载网页资源
        if (HttpRequester.getActiveNetwork(mContext) != null) {
            // The remote address, with client parameters appended, is URL-encoded because it
            // travels as the value of the url parameter of the parser request built next.
            parserUrl = CommonUtils.encodeUrl(appendParams(mContext, "http://s.reader.example/mobile/webview/bookIndex?sid=1&v=3&ref=tab_jingxuan_rank_"));
            parserUrl = "http://s.reader.example/mobile/webServer/htmlParser?restypes=img&fileName=recommand_index&url=" + parserUrl;
            // All three getters send request code 5433; the pages differ only in the fileName and
            // url parameters.
            parserTask.request(parserUrl, 5433);
        }

		return url;
	}

	public String getIndexTabUrl() {
		return getUrl();
	}

	/**
	 * Same flow as getUrl for the recommend page (sid=2), using the local file recommand_2.html
	 * and AppConstants.localRecommendUrl.
	 */
	public String getRecommendUrl() {
        String url,tempUrl;
        File localFile=new File(AppConstants.localWebRoot+"mobile/webview/bookIndex/recommand_2.html");
        if(localFile.exists()){
            tempUrl=AppConstants.localRecommendUrl;
            if(tempUrl.contains("/data/data/com.iyd.reader.book112043"))
                return "http://s.reader.example/mobile/webview/bookIndex?sid=2&v=3&ref=tab_jingxuan_recomend_";
            else
            url=tempUrl;
        }
        else
            url="http://s.reader.example/mobile/webview/bookIndex?sid=2&v=3&ref=tab_jingxuan_recomend_";

        //手动触发parserHtml检查和下载网页资源
        if (HttpRequester.getActiveNetwork(mContext) != null) {
            parserUrl = CommonUtils.encodeUrl(appendParams(mContext, "http://s.reader.example/mobile/webview/bookIndex?sid=2&v=3&ref=tab_jingxuan_recomend_"));
            parserUrl = "http://s.reader.example/mobile/webServer/htmlParser?restypes=img&fileName=recommand_2&url=" + parserUrl;
            parserTask.request(parserUrl, 5433);
        }
        return url;
	}

	/**
	 * Same flow as getUrl for the new-books page (sid=3), using the local file recommand_3.html
	 * and AppConstants.localNewUrl.
	 */
	public String getNewUrl() {
        String tempUrl,url;
        File localFile=new File(AppConstants.localWebRoot+"mobile/webview/bookIndex/recommand_3.html");
        if(localFile.exists()){
            tempUrl=AppConstants.localNewUrl;
            if(tempUrl.contains("/data/data/com.iyd.reader.book112043"))
                return "http://s.reader.example/mobile/webview/bookIndex?sid=3&v=3&ref=tab_jingxuan_new_";
            else
            url= tempUrl;
        }
        else
            url="http://s.reader.example/mobile/webview/bookIndex?sid=3&v=3&ref=tab_jingxuan_new_";


        //手动触发parserHtml检查和下载网页资源
        if (HttpRequester.getActiveNetwork(mContext) != null) {
            parserUrl = CommonUtils.encodeUrl(appendParams(mContext, "http://s.reader.example/mobile/webview/bookIndex?sid=3&v=3&ref=tab_jingxuan_new_"));
            parserUrl = "http://s.reader.example/mobile/webServer/htmlParser?restypes=img&fileName=recommand_3&url=" + parserUrl;
            parserTask.request(parserUrl, 5433);
        }
        return url;
	}

	/**
	 * The free page (sid=4) has no local copy and sends no parser request; the remote address is
	 * always returned.
	 */
	public String getFreeUrl() {
		return "http://s.reader.example/mobile/webview/bookIndex?sid=4&v=3&ref=tab_jingxuan_free_";
	}
    /**
     * 在url后追加请求参数
     */
    public static String appendParams(Context context, String url) {
        // Picks the separator by whether a query already exists. "a?b=1" becomes "a?b=1&" plus the
        // built parameters, while "a" becomes "a?" plus them.
        String str = UrlParams.buildParams(context, "");
        if (url.contains("?")) {
            url += "&" + str;
        } else {
            url += "?" + str;
        }
        return url;
    }
    /**
     * Expects a reply shaped as {flag, result:{resource:[{local, href}], htmlData:[{html,
     * local}]}}; nothing is done unless flag is 1. Returns true only when at least one HTML file
     * was written, and resource downloads never affect the result. Any exception, including a
     * missing key or a downloadUtil that is still null, ends processing and returns false, even if
     * some files were already written or queued.
     */
    public static boolean downloadResources(Context context ,String jsonStr){
        boolean flag=false;
        try {
            JSONObject rootObject = new JSONObject(jsonStr);
            if (rootObject.optInt("flag") == 1){
                JSONObject jsonObject = rootObject.getJSONObject("result");
                JSONArray jsonArray = jsonObject.getJSONArray("resource");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String localPath = jsonArray.getJSONObject(i).getString("local");
                    String serverPath = jsonArray.getJSONObject(i).getString("href");
                    // An entry whose local path resolves outside the web root is skipped, and the
                    // rest of the reply is still processed.
                    if (!isInsideWebRoot(localPath)) {
                        continue;
                    }
                    // Splits "mobile/js/a.js" into directory "mobile/js/" and name "a.js". With no
                    // slash, lastIndexOf gives -1, so the directory is empty and the name is the
                    // whole path.
                    String temDir = localPath.substring(0, localPath.lastIndexOf("/") + 1);
                    String temFile = localPath.substring(localPath.lastIndexOf("/") + 1);
                    File downFile = new File(AppConstants.localWebRoot + localPath);
                    // Because && binds tighter than ||, this reads as (not under /img/ and not
                    // .js) or (.js and not yet on disk). So "css/a.css" is fetched every time,
                    // "js/a.js" only when missing, and "img/a.png" never.
                    if (localPath.indexOf("/img/") == -1 && !localPath.endsWith(".js") || localPath.endsWith(".js") && !downFile.exists()) {
                        downloadUtil.url(serverPath).destinationPath(AppConstants.localWebRoot+ temDir + temFile).start("downloadImg",false);
                    }
                }
                JSONArray array = jsonObject.getJSONArray("htmlData");
                for (int i = 0; i < array.length(); i++) {
                    String temJson = array.getJSONObject(i).getString("html");
                    String temlocal = array.getJSONObject(i).getString("local");
                    if (!isInsideWebRoot(temlocal)) {
                        continue;
                    }
                    // One successful write is enough to make the method return true; failed writes
                    // are not reported separately.
                    boolean flagsave = CommonUtils.writeFile(temJson, AppConstants.localWebRoot +temlocal, false);
                    if (flagsave) {
                        flag = true;
                    }
                }

            }
            
        } catch (Exception e) {
            // 解析失败时返回false
            flag = false;
        }
        return  flag;
    }

    /**
     * Resolves both the web root and the joined path to canonical form, which removes ".."
     * segments, then requires the target to start with the root plus a separator. With root "/r/",
     * "a/../../x" resolves to "/x" and is rejected, while "a/b.html" gives "/r/a/b.html" and
     * passes. The separator stops a sibling such as "/r2" from matching "/r". The root itself and
     * any IOException also count as outside.
     */
    private static boolean isInsideWebRoot(String relativePath) {
        try {
            String base = new File(AppConstants.localWebRoot).getCanonicalPath();
            String target = new File(AppConstants.localWebRoot + relativePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
