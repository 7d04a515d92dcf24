/*
 * Tracks playback clients added through Add and fills in each one's output details from the
 * audio_flinger dumpsys text. GetTrackConfigs runs the dump, finds the mixer, mmap playback and
 * spatializer track tables, and hands each row to a parser that updates every client with the
 * row's pid. SetFocused marks foreground clients, and the Is... queries then classify focused and
 * background clients by fast path, sample rate, format and spatializer use, so they reflect data
 * only after both calls. The 96K and gaming-mode caches survive Clear, and the static pid lookups
 * use the ActivityManager handle the constructor stores.
 */
package com.qualcomm.qtil.aptxals;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class aptxalsAudioPlaybackClientList {
    /**
     * Compared with the format column parsed as hex, so a column reading 00000001 counts as 16-bit
     * PCM.
     */
    private final int AUDIO_FORMAT_PCM_16_BIT = 0x1;
    /**
     * Clients in the order Add appended them; the parsers update entries in place and never add or
     * remove any.
     */
    private List<aptxalsAudioPlaybackClient> mList;
    private static final String TAG = "aptxalsAudioPlaybackClientList";
    Context mContext = null;
    /**
     * Static, so each construction replaces the handle shared by every instance and by the static
     * pid lookups, which return an empty string while it is null.
     */
    private static ActivityManager mActivityMgr = null;

    /**
     * The two 96K caches are appended together by SetUsed96K, but GetUsed96K searches each one on
     * its own, so a pid or an app id alone gives a match.
     */
    private List<String> mAppId96KTrackCache;
    private List<Integer> mPid96KTrackCache;

    /**
     * Pids recorded by SetUsedGamingMode, kept without duplicates.
     */
    private List<Integer> mGamingModeTrackCache;

    private static final boolean VDBG = false;
    private static final boolean DBG = false;

    /**
     * One client plus the track details last accepted for its pid; mAudioFormat is not set in the
     * constructor and so starts at 0, like the sample rate and track ID.
     */
    private class aptxalsAudioPlaybackClient {
        public aptxalsAudioPlaybackClient(int pid, String appId, boolean active) {
            mActive = active;
            mPid = pid;
            mAppId = appId;
            mSampleRate = 0;
            mTrackID = 0;
            mSpatializerTrack = false;
            mPathFound = false;
            mHasFastPath = false; // assume normal output until proven otherwise
            mHasFocus = false;
        }

        int mPid;
        String mAppId;
        /**
         * Track ID of the last accepted mixer or spatializer row, which their update rules compare
         * against to prefer higher IDs; mmap rows leave it unchanged.
         */
        int mTrackID;
        int mSampleRate;
        int mAudioFormat;
        boolean mSpatializerTrack;
        boolean mActive;  // copy of what android thinks
        boolean mPathFound;  // have we found an audio track entry
        /**
         * Set from the F marker on mixer and spatializer rows and set true by every accepted mmap
         * row; most background queries skip clients that have it.
         */
        boolean mHasFastPath;
        boolean mHasFocus;
    }

    public aptxalsAudioPlaybackClientList(Context context) {
        mList = new ArrayList<aptxalsAudioPlaybackClient>();
        mAppId96KTrackCache = new ArrayList<String>();
        mPid96KTrackCache = new ArrayList<Integer>();
        mGamingModeTrackCache = new ArrayList<Integer>();
        mContext = context;

        // Stored in the static field even when null, so a failed lookup here also empties the
        // static pid lookups for instances created earlier.
        mActivityMgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (null == mActivityMgr) {
            Log.e(TAG, "unable to get handle to ActivityManager");
            return;
        }
    }

    /**
     * Empties only the client list; the 96K and gaming-mode caches keep their entries.
     */
    public void Clear(){
        mList.clear();
    }

    public boolean IsEmpty() {
        if (mList == null)
            return true;

        return (mList.size() == 0);
    }

    public int Count() {
        if (mList == null)
            return 0;

        return mList.size();
    }

    /**
     * Focus is recomputed for every client on each call, so a client focused earlier loses it when
     * neither id matches now. Example: clients (100, a) and (200, b) with SetFocused(300, b) focus
     * only the second and return true.
     */
    public boolean SetFocused(int pid, String appId) {
        boolean ret = false;

        for(aptxalsAudioPlaybackClient e : mList) {
            // a client has focus if either its pid or its app id matches
            if (e.mPid != pid && !e.mAppId.equals(appId)) {
                e.mHasFocus = false;
                continue;
            }

            e.mHasFocus = true;
            ret = true;
        }

        return ret;
    }

    /**
     * False for an empty list; otherwise true unless some active client has had no track row
     * accepted, and inactive clients never block the result.
     */
    public boolean AreAllTracksAvailable(){
        if (IsEmpty())
            return false;

        // check we've found the track for all active clients
        for(aptxalsAudioPlaybackClient e : mList) {
            if (e == null)
                continue;
            
            if (e.mPathFound == false && e.mActive ){
                Log.i(TAG, "audio path type not found for active client pid: " + e.mPid);
                return false;
            }
        }

        return true;
    }

    /**
     * No duplicate check: adding the same pid twice makes two entries, and each track row for that
     * pid then updates both.
     */
    void Add(int pid, String appId, boolean isActive) {
        aptxalsAudioPlaybackClient newclient = new aptxalsAudioPlaybackClient(pid, appId, isActive);
        mList.add(newclient);
    }

    /**
     * Returns true only when the dump was read, every row in a recognised table parsed and at
     * least one row was found; a row that fails stops the scan at once, keeping updates from
     * earlier rows.
     */
    public boolean GetTrackConfigs() {
        boolean exit = false;

        String afdump = "dumpsys -t 2 media.audio_flinger";
        int trackCount = 0;

        Log.i(TAG, "GetTrackConfigs parsing audio flinger dumpsys track table");

        // Table headers are matched from character offset 4, after four leading characters, while
        // the output thread line is matched from offset 0.
        String mixerTracksTableHeader = "Type     Id Active";
        String mmapPlaybackTracksTableHeader = "Client Session Port Id  Format Chn mask  SRate Flags Usg CT";

        String outputThreadHeader = "Output thread";
        String spatializerHeader = "SPATIALIZER";
        String spatializerTracksTableHeader = "Type     Id Active";

        Process dumpsysProcess = null;
        try {
            // Only the process's standard output is read and parsed, line by line.
            dumpsysProcess = Runtime.getRuntime().exec(afdump + "\n");
            BufferedReader reader = new BufferedReader(new InputStreamReader(dumpsysProcess.getInputStream()), 1024);

            String line = reader.readLine();
            boolean result;

            while (line != null) {
                // Rows run until a line shorter than 30 characters or end of output; that short
                // line is then consumed by the read at the bottom of the outer loop without a
                // header check.
                if (line.startsWith(mixerTracksTableHeader, 4) == true) {
                    line = reader.readLine();

                    while (line != null && line.length() >= 30) {
                        result = parseMixerTrack(line);

                        if (result == false) {
                            Log.e(TAG, "GetTrackConfigs: unable to parse mixer track");
                            return false;
                        }

                        trackCount++;
                        line = reader.readLine();
                    }
                } else if (line.startsWith(mmapPlaybackTracksTableHeader, 4) == true) {
                    line = reader.readLine();

                    while (line != null && line.length() >= 30) {
                        result = parseMmapPlaybackTrack(line);

                        if (result == false) {
                            Log.e(TAG, "GetTrackConfigs: unable to parse mmap playback track");
                            return false;
                        }

                        trackCount++;
                        line = reader.readLine();
                    }
                } else if (line.startsWith(outputThreadHeader, 0) == true &&
                    line.contains(spatializerHeader) == true) {
                    // Inside a spatializer output thread, lines are scanned until its track table
                    // header, a 0 Tracks line at offset 2, or end of output; lines passed over
                    // here are not checked against the mixer or mmap headers.
                    line = reader.readLine();
                    exit = false;

                    while (line != null && exit == false) {
                        if (line.startsWith(spatializerTracksTableHeader, 4) == true) {
                            line = reader.readLine();

                            while (line != null) {
                                // A short line ends the table and sets exit; the read after this
                                // inner loop consumes one more line unchecked before the outer
                                // loop resumes header matching.
                                if (line.length() < 30) {
                                    exit = true;
                                    break;
                                }

                                result = parseSpatializerTrack(line);

                                if (result == false) {
                                    Log.e(TAG, "GetTrackConfigs: unable to parse spatializer track");
                                    return (false);
                                }
                                trackCount++;
                                line = reader.readLine();
                            }
                        } else if (line.startsWith("0 Tracks", 2)) {
                            break;
                        }
                        line = reader.readLine();
                    }
                }
                line = reader.readLine();
            }
            // A dump with no rows in any table counts as failure even though it was read.
            if (trackCount == 0) {
                Log.e(TAG, "GetTrackConfigs no tracks available");
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "GetTrackConfigs Failed to get a dump: " + e);
            return (false);
        } catch (NoSuchElementException e) {
            Log.e(TAG, "GetTrackConfigs: track row has too few columns: " + e);
            return (false);
        } finally {
            // closes the dump's streams too
            if (dumpsysProcess != null)
                dumpsysProcess.destroy();
        }

        return (true);
    }

    /**
     * A background client here is active, unfocused and not on a fast path; this method reports
     * one that is in neither 96K cache, the next one reports one that is.
     */
    public boolean IsBackgroundAppActiveNotUsed96K() {
        for (aptxalsAudioPlaybackClient e : mList) {
            if ((!e.mHasFocus) && (!e.mHasFastPath) && (e.mActive)
                && !GetUsed96K(e.mPid, e.mAppId))
                return (true);
        }

        return (false);
    }

    /**
     * Same background test as the previous method, but the client must be found in a 96K cache.
     */
    public boolean IsBackgroundAppActiveUsed96K() {
        for (aptxalsAudioPlaybackClient e : mList) {
            if ((!e.mHasFocus) && (!e.mHasFastPath) && (e.mActive)
                && GetUsed96K(e.mPid, e.mAppId))
                return (true);
        }

        return (false);
    }

    /**
     * True when any focused client's last accepted row was on a fast path, which includes every
     * client updated by an mmap row.
     */
    public boolean IsFocussedAppUsingFastpath() {
        for (aptxalsAudioPlaybackClient e : mList) {
            if (e.mHasFocus && e.mHasFastPath)
                return (true);
        }

        return (false);
    }

    /**
     * The range is inclusive, so 88200 and 96000 qualify while 48000 does not.
     */
    public boolean IsFocussedAppUsingHighSampleRate() {
        for (aptxalsAudioPlaybackClient e : mList) {
            if (e.mHasFocus && e.mSampleRate >= 88200 && e.mSampleRate <= 192000)
                return (true);
        }

        return (false);
    }

    /**
     * With several focused clients, one whose last format equals 1 is enough.
     */
    public boolean IsForegroundAppAudioFormat16bit() {
        for (aptxalsAudioPlaybackClient e : mList) {
            if (e.mHasFocus && e.mAudioFormat == AUDIO_FORMAT_PCM_16_BIT) {
                return (true);
            }
        }

        return (false);
    }

    public boolean IsForegroundAppSpatialAudioTrack() {
        for (aptxalsAudioPlaybackClient e : mList) {
            if (e.mHasFocus && e.mSpatializerTrack) {
                return (true);
            }
        }

        return (false);
    }

    /**
     * Same background test as the 96K checks, with format value 1 in place of the cache lookup.
     */
    public boolean IsBackgroundAppActiveAudioFormat16bit() {
        for (aptxalsAudioPlaybackClient e : mList) {
            if ((!e.mHasFocus) && (!e.mHasFastPath) && (e.mActive)
                && e.mAudioFormat == AUDIO_FORMAT_PCM_16_BIT) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Unlike the other background checks, a client on a fast path still counts here.
     */
    public boolean IsBackgroundAppActiveSpatialAudioTrack() {
        for (aptxalsAudioPlaybackClient e : mList) {
            if ((!e.mHasFocus) && (e.mActive) && e.mSpatializerTrack)
                return (true);
        }

        return (false);
    }

    // -------------------------------------------------------------
    // Parse Mixer Tracks
    // -------------------------------------------------------------

    private void setMixerTrackConfig(int pid, boolean hasFastPath, int sampleRate, int audioFormat, int trackID) {
        // Applies one mixer row to every client with that pid: the row replaces stored data when
        // only the fast-path flag differs on the same track ID, is ignored when rate and format
        // already match, and otherwise wins only with a higher ID. Example: stored ID 5 at 44100
        // and row ID 9 at 48000 with the same flag updates; row ID 3 at 48000 does not.
        if (mList == null)
            return;
        for (aptxalsAudioPlaybackClient e : mList){
            if (e == null) {
                continue;
            }
            if (e.mPid == pid) {
                boolean update = false;
                if ((e.mHasFastPath != hasFastPath) && (trackID == e.mTrackID)) {
                    update = true;
                }
                else if ((e.mSampleRate == sampleRate) && (e.mAudioFormat == audioFormat)) {
                    update = false; // I want the highest track ID
                } else if (trackID > e.mTrackID) {
                    update = true;
                }

                // Only an accepted row sets mPathFound; with ID 0 and rate 0 stored at the start,
                // the first row with a positive ID and nonzero rate is accepted.
                if (update) {
                    e.mPathFound = true;
                    e.mHasFastPath = hasFastPath;
                    e.mSampleRate = sampleRate;
                    e.mAudioFormat = audioFormat;
                    e.mTrackID = trackID;
                }
            }
        }
    }

    // Method to parse a mixer track from af dumpsys output
    private boolean parseMixerTrack(String line) {
        // Columns are taken by position: optional type markers, track ID, active flag, pid, four
        // skipped columns, hex format, a skipped channel column, decimal rate, then nine more that
        // must exist but are discarded.
        StringTokenizer trackInfo = new StringTokenizer(line);

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "unable to parse track info");
            return false;
        }

        // read type (may be absent)
        String typeString = trackInfo.nextToken();
        boolean fastPath = false;

        // A first token starting with F marks a fast track; one S, P or ? marker may follow it or
        // stand alone, and otherwise the first token is the ID. Example: F S 12 gives fast path
        // and ID 12, while 7 gives ID 7 without fast path.
        if (!typeString.startsWith("F")) {
            if ((typeString.equals("S")) || (typeString.equals("P")) || (typeString.equals("?"))) {
                if (trackInfo.hasMoreTokens() == false) {
                    Log.e(TAG, "unable to parse track ID");
                    return false;
                }
                typeString = trackInfo.nextToken();
            }
        } else {
            if (trackInfo.hasMoreTokens() == false) {
                Log.e(TAG, "unable to parse track type");
                return false;
            }
            fastPath = true;
            typeString = trackInfo.nextToken();
            if ((typeString.equals("S")) || (typeString.equals("P")) || (typeString.equals("?"))) {
                // This read has no token check of its own, so a row ending after the marker throws
                // NoSuchElementException to GetTrackConfigs.
                typeString = trackInfo.nextToken();
            }
        }

        int trackID = 0;
        try {
            trackID = Integer.parseInt(typeString);
        }
        catch (NumberFormatException e)
        {
            Log.e(TAG, "Could not parse trackID from " + typeString);
            return false;
        }

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "unable to parse active state");
            return false;
        }

        boolean isActive = false;
        String activeString = trackInfo.nextToken();

        // The active value is only validated and logged; client activity comes from Add, not from
        // this column.
        if ((activeString.equals("yes")))
            isActive = true;
        else if (activeString.equals("no"))
            isActive = false;
        else {
            Log.e(TAG, "unexpected value for Active: " + activeString);
            Log.e(TAG, "unrecognised af dumpsys line: " + line);
            return false;
        }

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "unable to parse pid");
            return false;
        }

        String clientpidString = trackInfo.nextToken();
        int clientpid = 0;

        try {
            clientpid = Integer.parseInt(clientpidString);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not parse clientpid from " + clientpidString);
            return false;
        }

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "unable to parse session");
            return false;
        }

        // Skipped columns are read without count checks, so a short row throws
        // NoSuchElementException, caught in GetTrackConfigs.
        String sessionString = trackInfo.nextToken();
        sessionString = trackInfo.nextToken();
        sessionString = trackInfo.nextToken();
        sessionString = trackInfo.nextToken();

        String audioFormatString = trackInfo.nextToken();
        int audioFormat = 0;

        try {
            // Parsed as hex, so 00000001 gives 1 and 0000000A gives 10.
            audioFormat = Integer.parseInt(audioFormatString, 16);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not parse audioFormat from " + audioFormatString);
            return false;
        }

        String channelsString = trackInfo.nextToken();
        String sampleRateString = trackInfo.nextToken();

        int sampleRate = 0;
        try {
            sampleRate = Integer.parseInt(sampleRateString);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not parse sampleRate from " + sampleRateString);
            return false;
        }

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "unable to parse ST");
            return false;
        }

        // These reads keep no value but require nine further columns, so rows with fewer fail.
        String stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();

        Log.i(TAG, "parseMixerTrack: pid: " + clientpid + " usesFastPath: " + fastPath + " isActive: " + isActive
            + " sampleRate: " + sampleRate + " audioFormat:" + audioFormat + " trackID:" + trackID);

        setMixerTrackConfig(clientpid, fastPath, sampleRate, audioFormat, trackID);

        return (true);
    }
    
    // -------------------------------------------------------------
    // Parse Mmap Playback Tracks
    // -------------------------------------------------------------

    private void setMmapPlaybackTrackConfig(int pid, int sampleRate, int audioFormat, boolean fastPath)
    {
        if (mList == null)
            return;

        // Any difference in fast path, rate or format overwrites the client, so the last differing
        // row for a pid wins and track IDs play no part; because mmap rows always claim fast path
        // and clients start without it, the first mmap row for a pid sets mPathFound.
        for (aptxalsAudioPlaybackClient e : mList){
            if (e == null) {
                continue;
            }
            if (e.mPid == pid && (e.mHasFastPath!=fastPath || (e.mSampleRate!=sampleRate) || (e.mAudioFormat!= audioFormat)))
            {
                e.mPathFound = true;
                e.mSampleRate = sampleRate;
                e.mAudioFormat = audioFormat;
                e.mHasFastPath = fastPath;
            }
        }

    }

    // Method to parse a Mmap playback track from af dumpsys output
    private boolean parseMmapPlaybackTrack(String line) {
        //*****************************************************************************
        // Client   Session  Port Id  Format Chn mask  SRate Flags Usg CT
        //*****************************************************************************

        StringTokenizer trackInfo = new StringTokenizer(line);

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "unable to parse track info");
            return false;
        }
        // Columns by position: pid, skipped session and port id, hex format, skipped channel mask,
        // decimal rate, then three columns that must exist.
        String pidString = trackInfo.nextToken();
        int clientPid = 0;
        try {
            clientPid = Integer.parseInt(pidString);
        }
        catch (NumberFormatException e)
        {
            Log.e(TAG, "Could not parse clientPid from " + pidString);
            return false;
        }

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "Unable to parse session");
            return false;
        }

        trackInfo.nextToken();// Skip session;
        trackInfo.nextToken();// Skip Port ID
        String audioFormatString = trackInfo.nextToken();
        int audioFormat = 0;
        try {
            audioFormat = Integer.parseInt(audioFormatString, 16);
        }
        catch (NumberFormatException e)
        {
            Log.e(TAG, "Could not parse audioFormat from "+ audioFormatString);
            return false;
        }

        trackInfo.nextToken(); // skip n chn;
        String sampleRateString = trackInfo.nextToken();
        int sampleRate = 0;
        try {
            sampleRate = Integer.parseInt(sampleRateString);
        }
        catch (NumberFormatException e)
        {
            Log.e(TAG, "Could not parse sample rate from "+ sampleRateString);
            return false;
        }

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "Unable to parse Flags");
            return false;
        }

        // Flag and usage values are read only to require that the columns exist.
        String flagString = trackInfo.nextToken();
        String usageString = trackInfo.nextToken();
        flagString = trackInfo.nextToken();

        // mmap playback tracks are always treated as fast path
        boolean fastPath = true;
        Log.i(TAG, "parseMmapPlaybackTrack: pid: " + clientPid
                + " sampleRate: " + sampleRate
                + " audioFormat: " + audioFormat
                + " fastPath: " + fastPath );

        setMmapPlaybackTrackConfig(clientPid, sampleRate, audioFormat, fastPath);
        return true;
    }

    // -------------------------------------------------------------
    // Parse Spatializer Tracks
    // -------------------------------------------------------------
    private void setSpatializerTrackConfig(int pid, boolean hasFastPath, int sampleRate, int trackID, boolean spatialAudio) {
        boolean update=false;

        // A spatializer row is skipped when fast path and rate already match, replaces data on a
        // fast-path change with the same track ID, and on a rate change wins only with a higher
        // ID; format is left as it was. Example: stored ID 4 at 48000 and row ID 6 at 96000 with
        // the same flag updates.
        if (mList == null)
            return;

        for (aptxalsAudioPlaybackClient e : mList){
            if (e == null){
                continue;
            }

            if (e.mPid == pid) {
                update = false;
                if ((e.mHasFastPath == hasFastPath) && (e.mSampleRate == sampleRate)) {
                    update = false; // I want the highest track ID
                }
                else if ((e.mHasFastPath != hasFastPath) && (trackID == e.mTrackID)) {
                    update = true;
                }
                else if (e.mSampleRate != sampleRate)
                {
                    if (trackID > e.mTrackID) {
                        update = true;
                    }
                }
                if (update)
                {
                    e.mPathFound = true;
                    e.mHasFastPath = hasFastPath;
                    e.mSampleRate = sampleRate;
                    e.mTrackID = trackID;
                    // The only caller passes true, so an accepted spatializer row marks the client
                    // spatial, and no other row type resets it.
                    e.mSpatializerTrack = spatialAudio;
                }
            }
        }
    }

    // Method to parse a Spatializer track from af dumpsys output
    private boolean parseSpatializerTrack(String line){
        // Same leading columns as a mixer row, then six skipped columns before a decimal rate with
        // no format column, followed by nine required columns.
        StringTokenizer trackInfo = new StringTokenizer(line);

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "parseSpatializerTrack: unable to parse track info");
            return false;
        }

        // read type (may be absent)
        String typeString = trackInfo.nextToken();
        boolean fastPath = false;

        if (!typeString.startsWith("F")) {
            if ((typeString.equals("S")) || (typeString.equals("P")) || (typeString.equals("?"))) {
                if (trackInfo.hasMoreTokens() == false) {
                    Log.e(TAG, "parseSpatializerTrack: unable to parse track ID");
                    return false;
                }
                typeString = trackInfo.nextToken();
            }
        } else {
            if (trackInfo.hasMoreTokens() == false) {
                Log.e(TAG, "parseSpatializerTrack: unable to parse track type");
                return false;
            }
            fastPath = true;
            typeString = trackInfo.nextToken();
            if ((typeString.equals("S")) || (typeString.equals("P")) || (typeString.equals("?"))) {
                typeString = trackInfo.nextToken();
            }
        }

        int trackID = 0;
        try {
            trackID = Integer.parseInt(typeString);
        }
        catch (NumberFormatException e)
        {
            Log.e(TAG, "parseSpatializerTrack: could not parse trackID from " + typeString);
            return false;
        }

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "parseSpatializerTrack: unable to parse active state");
            return false;
        }

        boolean isActive = false;
        String activeString = trackInfo.nextToken();

        if ((activeString.equals("yes")))
            isActive = true;
        else if (activeString.equals("no"))
            isActive = false;
        else {
            Log.e(TAG, "parseSpatializerTrack: unexpected value for Active: " + activeString);
            Log.e(TAG, "parseSpatializerTrack: unrecognised af dumpsys line: " + line);
            return false;
        }

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "parseSpatializerTrack: unable to parse pid");
            return false;
        }

        String clientpidString = trackInfo.nextToken();
        int clientpid = 0;

        try {
            clientpid = Integer.parseInt(clientpidString);
        } catch (NumberFormatException e) {
            Log.e(TAG, "parseSpatializerTrack: could not parse clientpid from " + clientpidString);
            return false;
        }

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "parseSpatializerTrack: unable to parse session");
            return false;
        }

        String sessionString = trackInfo.nextToken();
        sessionString = trackInfo.nextToken();
        sessionString = trackInfo.nextToken();
        sessionString = trackInfo.nextToken();
        sessionString = trackInfo.nextToken();
        sessionString = trackInfo.nextToken();

        String sampleRateString = trackInfo.nextToken();
        int sampleRate = 0;

        try {
            sampleRate = Integer.parseInt(sampleRateString);
        } catch (NumberFormatException e) {
            Log.e(TAG, "parseSpatializerTrack: could not parse sampleRate from " + sampleRateString);
            return false;
        }

        if (trackInfo.hasMoreTokens() == false) {
            Log.e(TAG, "parseSpatializerTrack: unable to parse ST");
            return false;
        }

        String stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();
        stString = trackInfo.nextToken();

        Log.i(TAG, "parseSpatializerTrack: pid: " + clientpid + " usesFastPath: " + fastPath + " isActive: " + isActive
              + " sampleRate: " + sampleRate  + " trackID:" + trackID);

        setSpatializerTrackConfig(clientpid, fastPath, sampleRate, trackID, true);

        return true;
    }

    /**
     * Linear search of the running processes; returns an empty string when no handle is held or no
     * process has this pid.
     */
    public static String getAppNameByPID(int pid) {
        String processName = "";

        if (mActivityMgr == null)
            return processName;

        for (ActivityManager.RunningAppProcessInfo pi : mActivityMgr.getRunningAppProcesses()) {
            if (pi.pid == pid) {
                processName = pi.processName;
                break;
            }
        }
        return processName;
    }

    public static String getAppIdByPID(int pid) {
        String appId = "";

        if (mActivityMgr == null)
            return appId;

        for (ActivityManager.RunningAppProcessInfo pi : mActivityMgr.getRunningAppProcesses()) {
            if (pi.pid == pid) {
                // The app id is the process name up to the first colon, so pkg.name:svc gives
                // pkg.name; a name yielding no token moves the search on to later entries.
                StringTokenizer st = new StringTokenizer(pi.processName, ":");

                if (!st.hasMoreTokens())
                    continue;
                else
                    appId = st.nextToken();
                break;
            }
        }
        return appId;
    }

    /**
     * Appends both values unless both are already present, so a known pid with a new app id adds
     * the pid again; the repeat does not change GetUsed96K.
     */
    public void SetUsed96K(int pid, String appId) {
        if (!(mPid96KTrackCache.contains(pid) && mAppId96KTrackCache.contains(appId))) {
            // TODO: Need to figure out a way to clean up the cache when app exit.
            mPid96KTrackCache.add(pid);
            mAppId96KTrackCache.add(appId);
        }
    }

    /**
     * Either list matching is enough: after SetUsed96K(100, a), GetUsed96K(200, a) is true.
     */
    public boolean GetUsed96K(int pid, String appId) {
        return mPid96KTrackCache.contains(pid) || mAppId96KTrackCache.contains(appId);
    }

    public void SetUsedGamingMode(int pid) {
        if (!(mGamingModeTrackCache.contains(pid))) {
            mGamingModeTrackCache.add(pid);
        }
    }

    public boolean GetUsedGamingMode(int pid) {
        return mGamingModeTrackCache.contains(pid);
    }

    /**
     * Prints only the count line for an empty list; otherwise one tab-separated row per client, in
     * list order.
     */
    public void dump(IndentingPrintWriter ipw) {
        ipw.println("aptxalsAudioPlaybackClientList (" + mList.size() + "):");

        if (mList.size() < 1)
            return;

        ipw.increaseIndent();

        ipw.println("FastPath\tSpatial\tSampleRate\tAudioFormat\tTrackID\tUsed96K\tUsedGamingMode\tActive\tFocus\tPid\tProcessName\t");
        for (aptxalsAudioPlaybackClient e : mList) {
            String str = "";
            // Format prints as eight hex digits, so 1 becomes 0x00000001; process names are looked
            // up at print time, so a pid no longer running prints an empty name.
            str += ((e.mHasFastPath) ? "yes" : "  ") + "\t\t"
                + e.mSpatializerTrack + "\t"
                + e.mSampleRate + "\t\t"
                + String.format("0x%08X", e.mAudioFormat) + "\t"
                + e.mTrackID + "\t"
                + (GetUsed96K(e.mPid, e.mAppId) ? "yes" : "  ") + "\t"
                + (GetUsedGamingMode(e.mPid) ? "yes" : "  ") + "\t\t"
                + ((e.mActive) ? "yes" : "  ") + "\t"
                + ((e.mHasFocus) ? "yes" : "  ") + "\t"
                + e.mPid + "\t"
                + getAppNameByPID(e.mPid);
            ipw.println(str);
        }
        ipw.println("");
        ipw.decreaseIndent();
    }
}
