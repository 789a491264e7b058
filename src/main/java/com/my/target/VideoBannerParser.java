/*
 * Turns an ad server response into an AdBannerResult, choosing VAST or JSON handling by
 * ResponseParser.isVast. The VAST path wraps only the first parsed video banner in a
 * VideoAdBanner, copies setting overrides and click stats onto it, and attaches the first usable
 * companion as its end card. The JSON path finds the section for the requested format and falls
 * back to mediation data when that section is absent. Otherwise it parses only the first entry of
 * the banners array. The mraidJs field is written by parseJsonResponse and read by
 * parseJsonBanner, so it holds the value from the last JSON response parsed.
 */
package com.my.target;

import android.content.Context;

import androidx.annotation.NonNull;

import com.my.target.common.models.VideoData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoBannerParser extends ResponseParser implements MediationLoader.Listener {

    /**
     * Holds the "mraid.js" value of the latest JSON response, or an empty string when that key is
     * absent. It stays null until parseJsonResponse runs, so a parseJsonBanner call made before
     * then passes null to BannerParser.
     */
    public String mraidJs;

    @NonNull
    public static ResponseParser<AdBannerResult> createParser() {
        return new VideoBannerParser();
    }

    public static void processAdditionalData(@NonNull JSONObject jsonObject, @NonNull AdSettings settings,
                                             @NonNull AdRequest adRequest, @NonNull Context context) {

        // When the parser returns null, settings stay unchanged; otherwise the parsed values are
        // merged in place into the passed settings, so the caller sees the change.
        AdSettings newSettings = AdditionalDataParser.create(settings, adRequest, context).parse(jsonObject);
        if (newSettings != null)
            settings.merge(newSettings);
    }

    @Override
    public AdResult parse(@NonNull String response, @NonNull AdSettings settings, AdResult mediationData,
                          @NonNull AdRequest adRequest, @NonNull MediationConfig.Factory adFactory,
                          @NonNull MediationConfig mediationConfig, List<String> mediationConfigs,
                          @NonNull ErrorRecorder localErrorRecorder, @NonNull Context context) {
        // The cast requires mediationData to be null or an AdBannerResult; any other AdResult type
        // throws ClassCastException here.
        return parseResponse(response,
                settings,
                (AdBannerResult) mediationData,
                adRequest,
                adFactory,
                mediationConfig,
                mediationConfigs,
                localErrorRecorder,
                context
        );
    }

    @Override
    public AdResult parseJsonBanner(@NonNull JSONObject jsonObject, @NonNull AdSettings settings,
                                    @NonNull AdRequest adRequest, @NonNull ErrorRecorder errorRecorder,
                                    @NonNull Context context) {
        AdBanner videoBanner =
                BannerParser.create(settings, adRequest, context).parse(jsonObject, mraidJs, errorRecorder);

        // A null banner is recorded as NO_VALID_BANNER, and the method returns null rather than an
        // empty result.
        if (videoBanner == null) {
            errorRecorder.recordError(AdLoadError.NO_VALID_BANNER);
            return null;
        }

        AdBannerResult adBannerResult = AdBannerResult.create();
        adBannerResult.addBanner(videoBanner);
        return adBannerResult;
    }

    @NonNull
    public final AdBannerResult fillResult(AdBannerResult result, @NonNull VastParser<VideoData> videoBanners,
                                           @NonNull AdSettings settings) {
        // Banners are added to the caller's result so they accumulate in one object; a new result
        // is made only when none was passed.
        if (result == null)
            result = AdBannerResult.create();

        // Only the first VAST banner is used, and the list must be non-empty or get(0) throws;
        // parseVastResponse checks this before calling.
        VideoBanner<VideoData> videoBanner = videoBanners.getBanners().get(0);

        VideoAdBanner bannerData = VideoAdBanner.newBanner();

        bannerData.setCtaText(videoBanner.getCtaText());
        bannerData.setVideoBanner(videoBanner);
        bannerData.setStyle(1);
        bannerData.setTrackingLink(videoBanner.getTrackingLink());
        bannerData.setAdChoices(settings.getAdChoices());

        // Each nullable setting overrides the banner only when present; null keeps the value that
        // came from the VAST data.
        Boolean allowClose = settings.getAllowClose();
        if (allowClose != null) {
            videoBanner.setAllowClose(allowClose.booleanValue());
        }

        Boolean allowPause = settings.getAllowPause();
        if (allowPause != null) {
            videoBanner.setAllowPause(allowPause.booleanValue());
        }

        Boolean allowReplay = settings.getAllowReplay();
        if (allowReplay != null) {
            videoBanner.setAllowReplay(allowReplay.booleanValue());
        }

        Boolean directLink = settings.getDirectLink();
        if (directLink != null) {
            bannerData.setDirectLink(directLink.booleanValue());
        }

        Boolean openInBrowser = settings.getOpenInBrowser();
        if (openInBrowser != null) {
            bannerData.setOpenInBrowser(openInBrowser.booleanValue());
        }

        // A negative delay is skipped: for example, -1 leaves the banner's own delay, while 0 is
        // applied and sets a zero delay.
        float allowCloseDelay = settings.getAllowCloseDelay();
        if (allowCloseDelay >= 0)
            videoBanner.setAllowCloseDelay(allowCloseDelay);

        // Click stats are copied into the wrapper's own stat holder; stats of other types stay
        // only on the video banner.
        List<Stat> clickStats = videoBanner.getStatHolder().getStats("click");
        for (Stat clickStat : clickStats) {
            bannerData.getStatHolder().addStat(clickStat);
        }

        result.addBanner(bannerData);

        // The wrapper keeps its own OM data if it has any and takes the video banner's only when
        // its own is null.
        if (bannerData.getOmData() == null) {
            bannerData.setOmData(videoBanner.getOmData());
        }

        // Companions are tried in order, and within one an HTML resource wins over a static one.
        // The loop stops at the first companion that yields an end card, and if none qualifies the
        // end card stays unset.
        for (CompanionBanner companionBanner : videoBanner.getCompanionBanners()) {
            AdBanner endCard = null;
            if (companionBanner.getHtmlResource() != null) {
                endCard = HtmlAdBanner.fromCompanion(companionBanner);
            } else if (companionBanner.getStaticResource() != null) {
                endCard = StaticAdBanner.fromCompanion(companionBanner);
            }

            if (endCard != null) {
                bannerData.setEndCard(endCard);
                break;
            }
        }

        return result;
    }

    public final AdBannerResult parseVastResponse(@NonNull String response,
                                                  @NonNull AdSettings settings, @NonNull AdRequest adRequest,
                                                  AdBannerResult adBannerResult,
                                                  @NonNull ErrorRecorder errorRecorder) {
        VastParser<VideoData> videoBanners =
                VastParser.create(adRequest, settings);
        videoBanners.parse(response);
        // With no banners, VAST_NO_ADS is recorded and the passed result is returned unchanged,
        // which may be null.
        if (!videoBanners.getBanners().isEmpty()) {
            adBannerResult = fillResult(adBannerResult, videoBanners, settings);
        } else {
            errorRecorder.recordError(AdLoadError.VAST_NO_ADS);
        }

        return adBannerResult;
    }

    public final AdBannerResult parseJsonResponse(@NonNull String response, @NonNull AdSettings settings, AdBannerResult adBannerResult,
                                                  @NonNull AdRequest adRequest, @NonNull MediationConfig.Factory adFactory, @NonNull MediationConfig mediationConfig,
                                                  List<String> mediationConfigs, @NonNull ErrorRecorder errorRecorder,
                                                  @NonNull Context context) {

        JSONObject responseJson = ResponseParser.parseJson(response, adFactory, mediationConfig, mediationConfigs, errorRecorder);
        // On a parse failure the passed result is returned as is, possibly null, since no result
        // has been created yet.
        if (responseJson == null) {
            errorRecorder.recordError(AdLoadError.RESPONSE_PARSE_FAILED);
            return adBannerResult;
        }

        if (adBannerResult == null)
            adBannerResult = AdBannerResult.create();

        // Stored before any banner parsing so that BannerParser, here and in parseJsonBanner, gets
        // the script from this response.
        mraidJs = responseJson.optString("mraid.js");

        JSONObject formatSection = getFormatSection(responseJson, adRequest.getFormat());
        // With no section for the format, mediation data is attached only when mediation is
        // enabled and present. NO_FORMAT_SECTION is still recorded in both cases, and the result
        // comes back without banners.
        if (formatSection == null) {
            if (adRequest.isMediationEnabled()) {
                JSONObject mediationJson = responseJson.optJSONObject("mediation");
                if (mediationJson != null) {
                    MediationData mediationData = MediationLoader.create(this, settings, adRequest, context).parseMediation(mediationJson, errorRecorder);
                    if (mediationData != null) {
                        adBannerResult.setMediationData(mediationData);
                    }
                }
            }
            errorRecorder.recordError(AdLoadError.NO_FORMAT_SECTION);
            return adBannerResult;
        }

        JSONArray bannersArray = formatSection.optJSONArray("banners");
        // A missing or empty banners array records NO_VALID_BANNER but still returns the non-null
        // result created above.
        if (bannersArray == null || bannersArray.length() <= 0) {
            errorRecorder.recordError(AdLoadError.NO_VALID_BANNER);
            return adBannerResult;
        }

        // Only index 0 is read and later entries are ignored. If the first entry is not an object,
        // the result returns with nothing added and no error recorded.
        JSONObject firstBanner = bannersArray.optJSONObject(0);
        if (firstBanner != null) {
            String type = firstBanner.optString("type", "");
            // An "additionalData" entry only updates settings and adds no banner; a missing type
            // defaults to "" and goes to BannerParser.
            if ("additionalData".equals(type)) {
                processAdditionalData(firstBanner, settings, adRequest, context);
            } else {
                AdBanner videoBanner = BannerParser.create(settings, adRequest, context).parse(firstBanner, mraidJs, errorRecorder);
                // No error is recorded here when the banner is null, unlike parseJsonBanner, which
                // records NO_VALID_BANNER.
                if (videoBanner != null)
                    adBannerResult.addBanner(videoBanner);
            }
        }

        return adBannerResult;
    }

    // Fullscreen and rewarded formats share a section: "fullscreen" first, then "rewarded".
    public final JSONObject getFormatSection(@NonNull JSONObject jsonObject, @NonNull String adFormat) {
        // Any other format reads the key equal to the format string, for example format "native"
        // reads the "native" object.
        if (!"fullscreen".equals(adFormat) && !"rewarded".equals(adFormat)) {
            return jsonObject.optJSONObject(adFormat);
        }
        JSONObject fullscreenSection = jsonObject.optJSONObject("fullscreen");
        // The fullscreen section wins whenever it is present, so a rewarded request whose response
        // has both keys gets the fullscreen section.
        return fullscreenSection == null ? jsonObject.optJSONObject("rewarded") : fullscreenSection;
    }

    public AdBannerResult parseResponse(@NonNull String response, @NonNull AdSettings settings, AdBannerResult result,
                                        @NonNull AdRequest adRequest, @NonNull MediationConfig.Factory adFactory, @NonNull MediationConfig mediationConfig,
                                        List<String> mediationConfigs, @NonNull ErrorRecorder errorRecorder,
                                        @NonNull Context context) {

        // Only the JSON path uses the mediation configs, ad factory and context; the VAST path
        // takes none of them.
        if (ResponseParser.isVast(response)) {
            return parseVastResponse(response, settings, adRequest, result, errorRecorder);
        } else {
            return parseJsonResponse(response, settings, result, adRequest,
                    adFactory, mediationConfig, mediationConfigs, errorRecorder, context);
        }
    }
}
