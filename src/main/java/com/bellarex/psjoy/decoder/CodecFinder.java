/*
 * Picks a decoder for a MIME type from the platform's regular codec list, optionally requiring one
 * that lists a given profile. Encoders and codecs whose names start with an excluded prefix are
 * skipped, and the first match in list order wins. A null result means nothing matched.
 */
package com.bellarex.psjoy.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CodecFinder {

    /**
     * Filled once when the class loads and only read afterwards; prefix matching ignores case.
     */
    private static final List<String> EXCLUDED_PREFIXES = new ArrayList<>();

    static {
        // The two software-decoder prefixes are excluded unless the hardware is ranchu and the
        // brand is google together; the other two prefixes are excluded on every device.
        if (!Build.HARDWARE.equals("ranchu") || !Build.BRAND.equals("google")) {
            EXCLUDED_PREFIXES.add("OMX.google");
            EXCLUDED_PREFIXES.add("AVCDecoder");
        }
        EXCLUDED_PREFIXES.add("OMX.ffmpeg");
        EXCLUDED_PREFIXES.add("OMX.SEC.vp8.dec");
    }

    static MediaCodecInfo findCodec(String mimeType) {

        for (MediaCodecInfo codecInfo : listCodecs()) {
            if (codecInfo.isEncoder()) {
                continue;
            }
            if (hasExcludedPrefix(EXCLUDED_PREFIXES, codecInfo.getName())) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Only an exception falls back to findCodec; a null from findByProfile is returned as it is,
     * so callers must handle that case themselves.
     */
    static MediaCodecInfo findCodecForProfile(String mimeType, int profile) {
        try {
            return findByProfile(mimeType, profile);
        } catch (Exception e) {
            return findCodec(mimeType);
        }
    }

    private static List<MediaCodecInfo> listCodecs() {
        List<MediaCodecInfo> infos = new ArrayList<>();
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        Collections.addAll(infos, list.getCodecInfos());
        return infos;
    }

    /**
     * The length check keeps substring in range; a name such as OMX.google.vp8.decoder matches the
     * OMX.google prefix.
     */
    private static boolean hasExcludedPrefix(List<String> prefixes, String name) {
        for (String prefix : prefixes) {
            if (name.length() >= prefix.length()) {
                if (name.substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A requiredProfile of -1 accepts the first matching decoder without looking at its profile
     * levels; otherwise a decoder counts only if its capabilities for that type list the profile
     * exactly.
     */
    private static MediaCodecInfo findByProfile(String mimeType, int requiredProfile) {

        for (MediaCodecInfo codecInfo : listCodecs()) {
            if (codecInfo.isEncoder()) {
                continue;
            }
            if (hasExcludedPrefix(EXCLUDED_PREFIXES, codecInfo.getName())) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                    if (requiredProfile == -1) {
                        return codecInfo;
                    }
                    for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                        if (profileLevel.profile == requiredProfile) {
                            return codecInfo;
                        }
                    }
                }
            }
        }
        return null;
    }
}
