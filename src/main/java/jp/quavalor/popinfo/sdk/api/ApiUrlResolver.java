/*
 * Rewrites the host of known push-service API URLs to a domain set in string resources.
 * resolveDomain tests the URL against four fixed prefixes in order, and each prefix is paired with
 * a resource name. It returns the first rewrite whose resource is non-empty, and otherwise returns
 * the URL unchanged. The request classes here call it on their templates before filling in the %s
 * placeholders.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import jp.quavalor.popinfo.sdk.common.SdkUtils;

/**
 * APIのURLを独自ドメインにおきかえる。
 */
public final class ApiUrlResolver {

    /**
     * resourcesに登録されたドメインがあればそれを使うように置き換える。
     *
     * @param context コンテキスト
     * @param url     元のURL
     * @return 置き換え後のURL
     */
    public static String resolveDomain(Context context, String url) {
        Uri uri = Uri.parse(url);

        // The authority (host plus any port) is the text that gets swapped, and String.replace
        // changes every occurrence of it in the URL.
        String domainOriginal = uri.getAuthority();
        String domainResource;

        // Only the https form matches here, while the static check below also accepts http.
        if (url.contains("https://users.pushservice.example/api/3.0/")) {
            domainResource = "popinfo_domain_users";
            if (!TextUtils.isEmpty(SdkUtils.getStringResource(context, "popinfo_domain_users"))) {
                return url.replace(domainOriginal, SdkUtils.getStringResource(context, domainResource));
            }
        }
        if (url.contains("http://static.pushservice.example/api/3.0/")
                || url.contains("https://static.pushservice.example/api/3.0/")) {
            domainResource = "popinfo_domain_static";
            if (!TextUtils.isEmpty(SdkUtils.getStringResource(context, "popinfo_domain_static"))) {
                return url.replace(domainOriginal, SdkUtils.getStringResource(context, domainResource));
            }
        }
        if (url.contains("https://gps.pushservice.example/api/2.0/")) {
            domainResource = "popinfo_domain_gps";
            if (!TextUtils.isEmpty(SdkUtils.getStringResource(context, "popinfo_domain_gps"))) {
                return url.replace(domainOriginal, SdkUtils.getStringResource(context, domainResource));
            }
        }
        if (url.contains("https://events.pushservice.example/api/3.0/")) {
            domainResource = "popinfo_domain_event";
            if (!TextUtils.isEmpty(SdkUtils.getStringResource(context, "popinfo_domain_event"))) {
                return url.replace(domainOriginal, SdkUtils.getStringResource(context, domainResource));
            }
        }
        // Reached when no prefix matched or every matching resource was empty; an http users URL,
        // for instance, always comes back as is.
        return url;
    }
}
