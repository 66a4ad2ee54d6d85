/*
 * Wraps WebRTC's video codec factories so that only VP8 is offered and created, on both the encode
 * and decode sides. vp8Only filters a codec list by exact name, each factory passes its lists
 * through it, and each create method returns null for any other codec, so negotiation built from
 * these lists contains only VP8. Exceptions from the wrapped factories become empty lists or null
 * instead of propagating.
 */
package cc.torbevex.app;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PlatformSoftwareVideoDecoderFactory;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

/**
 * 视频编解码器过滤：只留 VP8，编解码两头都过滤，协商里只剩 VP8。
 */
final class VideoCodecs {
    static final String VP8 = "VP8";

    private VideoCodecs() {}

    static boolean isVp8(VideoCodecInfo info) {
        // Exact, case-sensitive match on the name; a null info counts as not VP8.
        return info != null && VP8.equals(info.name);
    }

    /** 只保留 VP8。 */
    static VideoCodecInfo[] vp8Only(VideoCodecInfo[] in) {
        // A null list gives an empty array, so callers can return the result directly.
        if (in == null) return new VideoCodecInfo[0];
        List<VideoCodecInfo> r = new ArrayList<>();
        for (VideoCodecInfo c : in) if (isVp8(c)) r.add(c);
        return r.toArray(new VideoCodecInfo[0]);
    }

    /** 解码端：优先平台软解(PlatformSoftwareVideoDecoderFactory)，回落默认工厂。
     *  只声明 VP8；createDecoder 非 VP8 直接 null。 */
    static final class DecoderFactory implements VideoDecoderFactory {
        private final VideoDecoderFactory soft;
        private final VideoDecoderFactory fallback;

        DecoderFactory(EglBase.Context sharedContext) {
            VideoDecoderFactory s = null;
            // If the software factory can't be built, soft stays null and the default factory
            // serves alone.
            try { s = new PlatformSoftwareVideoDecoderFactory(sharedContext); } catch (Throwable ignored) {}
            soft = s;
            fallback = new DefaultVideoDecoderFactory(sharedContext);
        }

        @Override
        public VideoDecoder createDecoder(VideoCodecInfo info) {
            if (!isVp8(info)) return null;
            if (soft != null) {
                try {
                    // A null result or exception from the software decoder falls through to the
                    // default factory.
                    VideoDecoder d = soft.createDecoder(info);
                    if (d != null) return d;
                } catch (Throwable ignored) {}
            }
            try { return fallback.createDecoder(info); } catch (Throwable t) { return null; }
        }

        @Override
        public VideoCodecInfo[] getSupportedCodecs() {
            VideoCodecInfo[] from = null;
            try { if (soft != null) from = soft.getSupportedCodecs(); } catch (Throwable ignored) {}
            // The software list is used only if it has VP8; otherwise the default factory's VP8
            // entries, and an empty array if that throws. E.g. software offering only H264 yields
            // an empty v, so the default list is filtered instead.
            if (from == null || from.length == 0) {
                try { return vp8Only(fallback.getSupportedCodecs()); } catch (Throwable t) { return new VideoCodecInfo[0]; }
            }
            VideoCodecInfo[] v = vp8Only(from);
            if (v.length > 0) return v;
            try { return vp8Only(fallback.getSupportedCodecs()); } catch (Throwable t) { return new VideoCodecInfo[0]; }
        }
    }

    /** 编码端：直接用默认工厂（开启 Intel VP8 与 H264 high profile 选项），只暴露 VP8。 */
    static final class EncoderFactory implements VideoEncoderFactory {
        private final VideoEncoderFactory base;

        EncoderFactory(EglBase.Context sharedContext) {
            base = new DefaultVideoEncoderFactory(sharedContext, true, true);
        }

        @Override
        public VideoEncoder createEncoder(VideoCodecInfo info) {
            if (!isVp8(info)) return null;
            try { return base.createEncoder(info); } catch (Throwable t) { return null; }
        }

        @Override
        public VideoCodecInfo[] getSupportedCodecs() {
            try { return vp8Only(base.getSupportedCodecs()); } catch (Throwable t) { return new VideoCodecInfo[0]; }
        }

        @Override
        public VideoCodecInfo[] getImplementations() {
            // Reports the same VP8-only list as getSupportedCodecs.
            return getSupportedCodecs();
        }

        @Override
        public VideoEncoderSelector getEncoderSelector() {
            // No custom encoder selector is supplied.
            return null;
        }
    }
}
