/*
 * Searches the platform's regular codec list for a decoder of a given MIME type, optionally
 * requiring a profile, skipping encoders and any codec whose name starts with a blocked prefix.
 * The blocked list is built once when the class loads; the OMX.google and AVCDecoder prefixes are
 * left off it only when the build reports hardware ranchu and brand google. Results follow the
 * order MediaCodecList returns.
 */
package com.bellarex.psjoy.video.decode;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CodecFinder {
    private static final List<String> blockedPrefixes;
    static {
        blockedPrefixes = new ArrayList<>();
        if(!(Build.HARDWARE.equals("ranchu") && Build.BRAND.equals("google"))) {
            blockedPrefixes.add("OMX.google");
            blockedPrefixes.add("AVCDecoder");
        }
        blockedPrefixes.add("OMX.ffmpeg");
        blockedPrefixes.add("OMX.SEC.avc.sw.dec");
        blockedPrefixes.add("OMX.SEC.hevc.sw.dec");
    }

    /**
     * Returns the first allowed decoder listing the MIME type, compared case-insensitively, or
     * null if none does.
     */
    static MediaCodecInfo findCodecByType(String mime) {
        MediaCodecInfo info = null;

        // Find a codec that supports the requested MIME type
        for(MediaCodecInfo codecInfo : listCodecs()) {
            if(codecInfo.isEncoder())
                continue;

            // Don't pick the specified blocked codecs
            if(isBlocked(CodecFinder.blockedPrefixes, codecInfo.getName()))
                continue;

            for(String type : codecInfo.getSupportedTypes())
                if(type.equalsIgnoreCase(mime)) {
                    info = codecInfo;
                    break;
                }

            if(info != null)
                break;
        }

        return info;
    }

    static MediaCodecInfo findCodecByTypeAndProfile(String mime, int profile) {
        // Falls back to the type-only search only when the profile search throws; a null result is
        // returned as is, which is why DecoderCore retries findCodecByType itself.
        try {
            return searchCodecByProfile(mime, profile);
        } catch (Exception ex) {
        }

        return findCodecByType(mime);
    }

    private static List<MediaCodecInfo> listCodecs() {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        List<MediaCodecInfo> codecs = new ArrayList<>();

        Collections.addAll(codecs, codecList.getCodecInfos());

        return codecs;
    }

    private static boolean isBlocked(List<String> blockList, String name) {
        for (String blocked : blockList) {
            // Names shorter than the prefix can't match and would make substring throw; e.g.
            // OMX.google.h264.decoder matches OMX.google.
            if (name.length() < blocked.length())
                continue;
            String prefix = name.substring(0, blocked.length());
            if (prefix.equalsIgnoreCase(blocked))
                return true;
        }
        return false;
    }

    private static MediaCodecInfo searchCodecByProfile(String mime, int profile) {
        MediaCodecInfo info = null;

        // Find a codec that supports the requested MIME type
        loop: for(MediaCodecInfo codecInfo : listCodecs()) {
            if(codecInfo.isEncoder())
                continue;

            // Don't pick the specified blocked codecs
            if(isBlocked(CodecFinder.blockedPrefixes, codecInfo.getName()))
                continue;

            for(String type : codecInfo.getSupportedTypes())
                if(type.equalsIgnoreCase(mime)) {
                    MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);

                    // A profile of -1 accepts the first decoder for the type without checking
                    // profiles.
                    if(profile == -1)
                        return codecInfo;
                    else
                        for(MediaCodecInfo.CodecProfileLevel level : caps.profileLevels)
                            if(level.profile == profile) {
                                info = codecInfo;
                                // The label ends both loops at the first decoder listing the
                                // requested profile.
                                break loop;
                            }
                }
        }

        return info;
    }
}
