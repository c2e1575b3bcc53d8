package net.sytanor.Arena.KabuSmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import jp.quavalor.popinfo.sdk.PopinfoTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = MSOuterPageActivityTest.PostingWebView.class)
public class MSOuterPageActivityTest extends PopinfoTestBase {

    /** Robolectric's WebView keeps what loadUrl loads; this one keeps what postUrl posts too. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }

    private MSOuterPageActivity open(String uid) {
        Intent intent = new Intent(app, MSOuterPageActivity.class)
                .putExtra("url", "https://kabusmart.example/ir/").putExtra("title", "IR情報");
        if (uid != null) {
            intent.putExtra("uid", uid);
        }
        return Robolectric.buildActivity(MSOuterPageActivity.class, intent).setup().get();
    }

    @Test
    public void loadsUrlWithTitleOrPostsUid() {
        MSOuterPageActivity page = open(null);
        WebView webView = (WebView) page.findViewById(R.id.webview);
        assertEquals("https://kabusmart.example/ir/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("IR情報", page.getTitle().toString());

        MSOuterPageActivity member = open("u123");
        PostingWebView posting = Shadow.extract(member.findViewById(R.id.webview));
        assertEquals("https://kabusmart.example/ir/", posting.postedUrl);
        assertEquals("uid=u123", posting.postedData);
        assertNull(posting.getLastLoadedUrl());
    }
}
