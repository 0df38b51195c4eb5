/*
 * Sorts video files for web playback and fixes them. readAtoms walks the top-level MP4 boxes by
 * their size headers, and the offsets of moov, mdat and moof decide the status. The extension
 * lists pick which files are walked at all. The info maps come from ffprobe JSON through probe,
 * which calls FFmpegUtil.run. Each fix goes through ffmpegReplace: ffmpeg writes a temp file
 * beside the original, and that file is moved over it. smartOptimize routes a status to a fix.
 * Check and fix methods report trouble in their result, while the info methods throw IOException.
 */
package org.jeecg.modules.lehuo.files.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.config.file.FFmpegConfig;
import org.jeecg.modules.lehuo.files.FFmpegUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Web playback checks of video files: where the MP4 'moov' box lies (read from the file's top
 * level boxes), stream facts from ffprobe, and the fixes (faststart remux, MP4 transcode) done
 * by ffmpeg in a temporary file that then replaces the original.
 */
@Slf4j
@Component
public class VideoUtil {

    /**
     * Compared against ext, which lower-cases the part after the last dot. Only these extensions
     * are parsed as boxes.
     */
    private static final List<String> MP4_EXTS = Arrays.asList("mp4", "m4v", "mov");
    /**
     * checkOptimizationStatus tests this list first, so these files are marked for transcoding
     * without reading a byte.
     */
    private static final List<String> TRANSCODE_EXTS = Arrays.asList("avi", "mkv", "wmv", "flv", "mpg", "mpeg", "3gp", "webm", "ts", "rmvb", "rm");

    @Autowired
    private FFmpegConfig fFmpegConfig;

    public enum MoovStatus { MOOV_AT_START, MOOV_NOT_AT_START, NOT_SUPPORTED, FILE_NOT_FOUND, ERROR }

    public enum OptimizationStatus { ALREADY_OPTIMIZED, MOOV_AT_END, FRAGMENTED_MP4, SUGGEST_TRANSCODE, NOT_SUPPORTED, FILE_NOT_FOUND, ERROR }

    /**
     * In this and the two result classes below, a failed result carries ffmpeg's error text in
     * message.
     */
    @Data
    @AllArgsConstructor
    public static class FaststartResult {
        private boolean success;
        private String message;
    }

    @Data
    @AllArgsConstructor
    public static class OptimizationResult {
        private boolean success;
        private String message;
    }

    @Data
    @AllArgsConstructor
    public static class TranscodeResult {
        private boolean success;
        private String message;
    }

    /** A top-level box of an ISO media file. */
    @Data
    @AllArgsConstructor
    static class Atom {
        /**
         * Byte offset of the box header in the file.
         */
        private String type;
        private long position;
        /**
         * Whole box length including its header, after readAtoms has resolved the 64-bit and
         * to-end forms.
         */
        private long size;
    }

    /**
     * Uses only the first moov and mdat found. For example, ftyp at 0, moov at 32 and mdat at 5000
     * gives MOOV_AT_START. A file with no moov box gives NOT_SUPPORTED.
     */
    public MoovStatus checkMoovStatus(File file) {
        if (file == null || !file.exists()) {
            return MoovStatus.FILE_NOT_FOUND;
        }
        if (!MP4_EXTS.contains(ext(file))) {
            return MoovStatus.NOT_SUPPORTED;
        }
        try {
            List<Atom> atoms = readAtoms(file);
            long moov = position(atoms, "moov");
            long mdat = position(atoms, "mdat");
            if (moov < 0) {
                return MoovStatus.NOT_SUPPORTED;
            }
            // A moov with no top-level mdat also counts as at the start.
            return mdat < 0 || moov < mdat ? MoovStatus.MOOV_AT_START : MoovStatus.MOOV_NOT_AT_START;
        } catch (IOException e) {
            log.warn("moov check failed: {}", file, e);
            return MoovStatus.ERROR;
        }
    }

    public OptimizationStatus checkOptimizationStatus(File file) {
        if (file == null || !file.exists()) {
            return OptimizationStatus.FILE_NOT_FOUND;
        }
        String ext = ext(file);
        if (TRANSCODE_EXTS.contains(ext)) {
            return OptimizationStatus.SUGGEST_TRANSCODE;
        }
        if (!MP4_EXTS.contains(ext)) {
            return OptimizationStatus.NOT_SUPPORTED;
        }
        try {
            List<Atom> atoms = readAtoms(file);
            // Any top-level moof marks the file fragmented before the moov position is looked at.
            if (position(atoms, "moof") >= 0) {
                return OptimizationStatus.FRAGMENTED_MP4;
            }
            long moov = position(atoms, "moov");
            long mdat = position(atoms, "mdat");
            if (moov < 0) {
                // A missing moov here asks for a transcode, where checkMoovStatus answers
                // NOT_SUPPORTED for the same file.
                return OptimizationStatus.SUGGEST_TRANSCODE;
            }
            // For example, mdat at 40 and moov at 9000000 gives MOOV_AT_END.
            return mdat >= 0 && moov > mdat ? OptimizationStatus.MOOV_AT_END : OptimizationStatus.ALREADY_OPTIMIZED;
        } catch (IOException e) {
            log.warn("optimization check failed: {}", file, e);
            return OptimizationStatus.ERROR;
        }
    }

    /** Moves the moov box to the front without re-encoding. */
    public FaststartResult optimizeFastStart(File file) {
        if (file == null || !file.exists()) {
            return new FaststartResult(false, "文件不存在");
        }
        // -c copy rewrites the container without re-encoding; +faststart puts moov ahead of the
        // media data.
        String error = ffmpegReplace(file, "-c", "copy", "-movflags", "+faststart");
        return error == null ? new FaststartResult(true, "优化成功") : new FaststartResult(false, error);
    }

    /** Remuxes what only needs the moov moved or defragmenting, transcodes what needs MP4. */
    public OptimizationResult smartOptimize(File file) {
        OptimizationStatus status = checkOptimizationStatus(file);
        // FILE_NOT_FOUND, NOT_SUPPORTED and ERROR fall to the default branch and fail with the
        // status name.
        switch (status) {
            case ALREADY_OPTIMIZED:
                return new OptimizationResult(true, "视频已优化");
            case MOOV_AT_END:
            // Both layouts get the same stream-copy remux.
            case FRAGMENTED_MP4:
                FaststartResult fs = optimizeFastStart(file);
                return new OptimizationResult(fs.isSuccess(), fs.getMessage());
            case SUGGEST_TRANSCODE:
                TranscodeResult tr = transcodeToMp4(file);
                return new OptimizationResult(tr.isSuccess(), tr.getMessage());
            default:
                return new OptimizationResult(false, "无法优化: " + status.name());
        }
    }

    /** Re-encodes to H.264/AAC MP4 with faststart, in place of the original file. */
    public TranscodeResult transcodeToMp4(File file) {
        if (file == null || !file.exists()) {
            return new TranscodeResult(false, "文件不存在");
        }
        // The output is MP4 but is moved onto the original path, so a file such as clip.avi keeps
        // its name and holds MP4 data afterwards.
        String error = ffmpegReplace(file, "-c:v", "libx264", "-preset", "veryfast", "-c:a", "aac", "-movflags", "+faststart", "-f", "mp4");
        return error == null ? new TranscodeResult(true, "转码成功") : new TranscodeResult(false, error);
    }

    /**
     * There is no existence check; a missing file throws from readAtoms. ffprobe runs twice: once
     * for the streams and once for the format block.
     */
    public Map<String, Object> checkMoovInfo(File file) throws IOException {
        Map<String, Object> info = new LinkedHashMap<>();
        List<Atom> atoms = readAtoms(file);
        long moov = position(atoms, "moov");
        info.put("fileName", file.getName());
        info.put("fileSizeMB", mb(file.length()));
        info.put("moovPosition", moov);
        info.put("moovPositionMB", moov < 0 ? null : mb(moov));
        // True only when moov starts below byte 4096.
        info.put("moovInFirst4KB", moov >= 0 && moov < 4096);
        StringBuilder layout = new StringBuilder();
        for (Atom atom : atoms) {
            // Gives, for example, "ftyp -> moov -> mdat".
            layout.append(layout.length() > 0 ? " -> " : "").append(atom.getType());
        }
        info.put("layout", layout.toString());
        JSONObject video = videoStream(probe(file, "-show_streams", "-show_format"));
        JSONObject format = probe(file, "-show_format").getJSONObject("format");
        info.put("videoCodec", video == null ? null : video.getString("codec_name"));
        info.put("videoWidth", video == null ? null : video.getInteger("width"));
        info.put("videoHeight", video == null ? null : video.getInteger("height"));
        Long bitRate = format == null ? null : format.getLong("bit_rate");
        // Integer division: 2500000 bits per second gives 2500.
        info.put("bitRateKbps", bitRate == null ? null : bitRate / 1000);
        return info;
    }

    public Map<String, Object> getCodecInfo(File file) throws IOException {
        Map<String, Object> info = new LinkedHashMap<>();
        JSONObject video = videoStream(probe(file, "-show_streams"));
        if (video != null) {
            info.put("codec", video.getString("codec_name"));
            info.put("profile", video.getString("profile"));
            info.put("level", video.getInteger("level"));
            info.put("pixelFormat", video.getString("pix_fmt"));
            info.put("avgFrameRate", video.getString("avg_frame_rate"));
            info.put("hasBFrames", video.getInteger("has_b_frames"));
        }
        List<Double> keyframes = keyframeTimes(file);
        // Mean seconds between keyframes, (last - first) / (count - 1). Keyframes at 0, 2, 4 and 6
        // give 6 / 3 = 2.0. The value is null with fewer than two keyframes.
        info.put("gopSize", keyframes.size() > 1 ? round((keyframes.get(keyframes.size() - 1) - keyframes.get(0)) / (keyframes.size() - 1)) : null);
        return info;
    }

    public Map<String, Object> getKeyframeInfo(File file) throws IOException {
        Map<String, Object> info = new LinkedHashMap<>();
        List<Double> times = keyframeTimes(file);
        double max = 0;
        // max starts at 0, so fewer than two keyframes report a largest gap of 0.0.
        for (int i = 1; i < times.size(); i++) {
            max = Math.max(max, times.get(i) - times.get(i - 1));
        }
        info.put("firstKeyframeTime", times.isEmpty() ? null : times.get(0));
        info.put("keyframeCount", times.size());
        info.put("avgKeyframeInterval", times.size() > 1 ? round((times.get(times.size() - 1) - times.get(0)) / (times.size() - 1)) : null);
        info.put("maxKeyframeInterval", round(max));
        // Up to the first ten times; subList is a view of the list.
        info.put("firstKeyframes", times.subList(0, Math.min(10, times.size())));
        return info;
    }

    public Map<String, Object> getKeyframeDetailInfo(File file) throws IOException {
        Map<String, Object> info = new LinkedHashMap<>();
        JSONArray packets = probe(file, "-select_streams", "v:0", "-show_entries", "packet=pts_time,size,pos,flags").getJSONArray("packets");
        List<Map<String, Object>> keyframes = new ArrayList<>();
        long total = 0;
        for (int i = 0; packets != null && i < packets.size(); i++) {
            JSONObject packet = packets.getJSONObject(i);
            // ffprobe marks a keyframe packet with a flags string starting with K.
            if (packet.getString("flags") != null && packet.getString("flags").startsWith("K")) {
                Map<String, Object> keyframe = new LinkedHashMap<>();
                keyframe.put("time", packet.getDouble("pts_time"));
                keyframe.put("sizeKB", round(packet.getLongValue("size") / 1024.0));
                keyframe.put("position", packet.getLong("pos"));
                keyframes.add(keyframe);
                total += packet.getLongValue("size");
            }
        }
        info.put("firstKeyframeSizeKB", keyframes.isEmpty() ? null : keyframes.get(0).get("sizeKB"));
        info.put("firstKeyframePosition", keyframes.isEmpty() ? null : keyframes.get(0).get("position"));
        // Averaged from the unrounded byte total. For example, 3072000 bytes over 3 keyframes
        // gives 1000.0 KB.
        info.put("avgKeyframeSizeKB", keyframes.isEmpty() ? null : round(total / 1024.0 / keyframes.size()));
        info.put("firstKeyframes", keyframes.subList(0, Math.min(30, keyframes.size())));
        List<Map<String, Object>> audio = new ArrayList<>();
        // A separate ffprobe run lists every stream, and only audio ones are kept.
        JSONArray streams = probe(file, "-show_streams").getJSONArray("streams");
        for (int i = 0; streams != null && i < streams.size(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            if ("audio".equals(stream.getString("codec_type"))) {
                Map<String, Object> audioInfo = new LinkedHashMap<>();
                audioInfo.put("codec", stream.getString("codec_name"));
                audioInfo.put("sampleRate", stream.getString("sample_rate"));
                audioInfo.put("channels", stream.getInteger("channels"));
                audio.add(audioInfo);
            }
        }
        info.put("audioStreams", audio);
        return info;
    }

    public Map<String, Object> getMp4AtomDetailInfo(File file) throws IOException {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("fileName", file.getName());
        info.put("fileSizeMB", mb(file.length()));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Atom atom : readAtoms(file)) {
            Map<String, Object> atomInfo = new LinkedHashMap<>();
            atomInfo.put("type", atom.getType());
            atomInfo.put("sizeKB", round(atom.getSize() / 1024.0));
            atomInfo.put("position", atom.getPosition());
            if ("moov".equals(atom.getType())) {
                // Children are read from 8 bytes past the moov header up to the box end.
                List<Atom> children = readAtoms(file, atom.getPosition() + 8, atom.getPosition() + atom.getSize());
                // readAtoms clamps to the file length, so a truncated moov still lists the
                // children present, while this flag turns false.
                atomInfo.put("moovComplete", atom.getPosition() + atom.getSize() <= file.length());
                atomInfo.put("subAtomCount", children.size());
                atomInfo.put("hasTrak", position(children, "trak") >= 0);
                atomInfo.put("hasMvhd", position(children, "mvhd") >= 0);
                atomInfo.put("hasMvex", position(children, "mvex") >= 0);
            }
            list.add(atomInfo);
        }
        info.put("topLevelAtoms", list);
        return info;
    }

    private List<Atom> readAtoms(File file) throws IOException {
        return readAtoms(file, 0, file.length());
    }

    /**
     * Each header holds a 4-byte big-endian size and a 4-byte type. Size 1 means a 64-bit size
     * follows, and size 0 means the box runs to end. The walk stops when fewer than 8 bytes
     * remain. For example, ftyp of size 32 at 0 puts the next header at 32.
     */
    private List<Atom> readAtoms(File file, long start, long end) throws IOException {
        List<Atom> atoms = new ArrayList<>();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long pos = start;
            byte[] type = new byte[4];
            end = Math.min(end, raf.length());
            while (pos + 8 <= end) {
                raf.seek(pos);
                // The mask reads the 32-bit size as unsigned, so sizes above 2 GB stay positive.
                long size = raf.readInt() & 0xffffffffL;
                raf.readFully(type);
                if (size == 1) {
                    size = raf.readLong();
                } else if (size == 0) {
                    size = end - pos;
                }
                // ISO-8859-1 maps each type byte to one char, so any 4 bytes give a 4-char type.
                atoms.add(new Atom(new String(type, StandardCharsets.ISO_8859_1), pos, size));
                // A size below 8 would not move past the header; the box is recorded and the walk
                // ends.
                if (size < 8) {
                    break;
                }
                pos += size;
            }
        }
        return atoms;
    }

    private static long position(List<Atom> atoms, String type) {
        // Offset of the first box of that type, or -1 when there is none.
        return atoms.stream().filter(a -> type.equals(a.getType())).mapToLong(Atom::getPosition).findFirst().orElse(-1);
    }

    private List<Double> keyframeTimes(File file) throws IOException {
        // -skip_frame nokey makes ffprobe decode only keyframes of the first video stream.
        JSONArray frames = probe(file, "-select_streams", "v:0", "-skip_frame", "nokey", "-show_entries", "frame=pts_time,best_effort_timestamp_time").getJSONArray("frames");
        List<Double> times = new ArrayList<>();
        for (int i = 0; frames != null && i < frames.size(); i++) {
            JSONObject frame = frames.getJSONObject(i);
            // Falls back to best_effort_timestamp_time when pts_time is absent; frames with
            // neither are skipped.
            Double time = frame.getDouble("pts_time") != null ? frame.getDouble("pts_time") : frame.getDouble("best_effort_timestamp_time");
            if (time != null) {
                times.add(time);
            }
        }
        return times;
    }

    private static JSONObject videoStream(JSONObject probe) {
        JSONArray streams = probe.getJSONArray("streams");
        for (int i = 0; streams != null && i < streams.size(); i++) {
            // First stream whose codec_type is video, or null when there is none.
            if ("video".equals(streams.getJSONObject(i).getString("codec_type"))) {
                return streams.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject probe(File file, String... args) throws IOException {
        // Builds ffprobe -v error -of json, then the caller's arguments, then the file path.
        List<String> cmd = new ArrayList<>(Arrays.asList(fFmpegConfig.getFfprobePath(), "-v", "error", "-of", "json"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(file.getAbsolutePath());
        String out = FFmpegUtil.run(cmd);
        JSONObject json = JSONObject.parseObject(out);
        // Empty output parses to null. It becomes an empty object, so callers' getJSONArray gives
        // null, which their loops check for.
        return json == null ? new JSONObject() : json;
    }

    /** Runs ffmpeg from the file into a temporary file and moves that over the file; null on success, else the error. */
    private String ffmpegReplace(File file, String... args) {
        // Putting the temp file in the same folder keeps the later move within one file system.
        // The .mp4 name lets ffmpeg pick the MP4 muxer when no -f is given, as in
        // optimizeFastStart.
        File tmp = new File(file.getParentFile(), ".tmp_" + System.nanoTime() + ".mp4");
        try {
            List<String> cmd = new ArrayList<>(Arrays.asList(fFmpegConfig.getFfmpegPath(), "-y", "-v", "error", "-i", file.getAbsolutePath()));
            cmd.addAll(Arrays.asList(args));
            cmd.add(tmp.getAbsolutePath());
            FFmpegUtil.run(cmd);
            // An empty output counts as failure even when ffmpeg exited with 0.
            if (!tmp.exists() || tmp.length() == 0) {
                return "ffmpeg 未生成输出文件";
            }
            // The original is overwritten only after ffmpeg succeeded and left a non-empty file.
            java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (Exception e) {
            log.warn("ffmpeg failed for {}", file, e);
            return "处理失败: " + e.getMessage();
        } finally {
            // Removes a temp file left by a failure; after a successful move it no longer exists.
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    private static String ext(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // For example, "Clip.MP4" gives "mp4", and a name without a dot gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private static double mb(long bytes) {
        // For example, 1572864 bytes gives 1.5.
        return round(bytes / 1024.0 / 1024.0);
    }

    private static double round(double v) {
        // Rounds to two decimals: 2.345678 gives 2.35.
        return Math.round(v * 100) / 100.0;
    }
}
