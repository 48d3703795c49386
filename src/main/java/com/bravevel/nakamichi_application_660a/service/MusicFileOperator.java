/*
 * Saves the folder and track lists held by BTService to two UTF-8 files in the app's files
 * directory, and reads them back into BTService. Each save builds its lines from the service's
 * getters, then writes them. Each recover parses the lines and replaces the service's list with
 * setFolderInfoList or setTrackInfoList.
 */
package com.bravevel.nakamichi_application_660a.service;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.dsp.core.util.Logger;

/**
 * Keeps the device's folder and track lists in app files, one entry a line with tab-separated
 * fields and the name last, so a later connection to the same media need not read them again.
 */
public class MusicFileOperator {

    private static final String FOLDER_FILE = "music_folders.txt";
    private static final String TRACK_FILE = "music_tracks.txt";

    public static void saveMusicFolderInfo(Context context, BTService service) {
        List<String> lines = new ArrayList<>();
        // The count is read from the service on each pass, so it must not change while saving.
        for (int i = 0; i < service.getFolderCount(); i++) {
            MusicFolderInfo info = service.getFolderInfo(i);
            // A line holds start index, track count, then name, for example "12\t5\tRock".
            lines.add(info.getTrackStartIndex() + "\t" + info.getTrackNum() + "\t" + info.getFolderString());
        }
        write(context, FOLDER_FILE, lines);
    }

    public static void saveMusicTrackInfo(Context context, BTService service) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < service.getAvailableTrackCount(); i++) {
            MusicTrackInfo info = service.getTrackInfo(i);
            // The field order on disk is cluster, folder index, name, which differs from the
            // constructor's order.
            lines.add(info.getTrackCluster() + "\t" + info.getFolderIndex() + "\t" + info.getTrackString());
        }
        write(context, TRACK_FILE, lines);
    }

    public static void recoverMusicFolderInfo(Context context, BTService service) {
        List<MusicFolderInfo> folders = new ArrayList<>();
        for (String line : read(context, FOLDER_FILE)) {
            // The limit of 3 keeps tabs inside the name, so "0\t5\tA\tB" gives "0", "5", "A\tB". A
            // line with fewer than three fields, or a non-number in the first two, throws out of
            // this method.
            String[] f = line.split("\t", 3);
            folders.add(new MusicFolderInfo(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2]));
        }
        service.setFolderInfoList(folders);
    }

    public static void recoverMusicTrackInfo(Context context, BTService service) {
        List<MusicTrackInfo> tracks = new ArrayList<>();
        for (String line : read(context, TRACK_FILE)) {
            String[] f = line.split("\t", 3);
            // The fields are reordered here to the constructor's (cluster, name, folder index).
            tracks.add(new MusicTrackInfo(Integer.parseInt(f[0]), f[2], Integer.parseInt(f[1])));
        }
        service.setTrackInfoList(tracks);
    }

    private static void write(Context context, String name, List<String> lines) {
        File file = new File(context.getFilesDir(), name);
        // FileOutputStream replaces any earlier file. PrintWriter does not throw on write errors,
        // so this catch only sees a failure to open the file.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (String line : lines) {
                writer.println(line);
            }
        } catch (IOException e) {
            Logger.log("MusicFileOperator", "write " + name + ": " + e);
        }
    }

    /**
     * A missing file reads as no entries.
     */
    private static List<String> read(Context context, String name) {
        List<String> lines = new ArrayList<>();
        File file = new File(context.getFilesDir(), name);
        // Lines read before an error are still returned.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            Logger.log("MusicFileOperator", "read " + name + ": " + e);
        }
        return lines;
    }
}
