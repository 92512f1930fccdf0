// Stand-in for the Platinum UPnP library's media controller (a native JNI library that can't be had here).
// It controls the renderers of a stand-in device list that a test fills (MediaController.RENDERERS): a search
// announces them, and each command is recorded on the renderer, which answers with the AVTransport/
// RenderingControl state variables a UPnP renderer would send.
package com.plutonisoft.platinum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaController {
    public interface Callbacks {
        boolean mediaRendererAdded(String uuid, String name, String location);

        void mediaRendererRemoved(String uuid);

        void mediaRendererStateVariableChanged(String uuid, String name, String value);
    }

    /** A renderer on the network: its state variables and the commands it received. */
    public static class Renderer {
        public final String uuid, name, location;
        public final Map<String, String> variables = new LinkedHashMap<>();
        public final List<String> commands = new CopyOnWriteArrayList<>();

        public Renderer(String uuid, String name, String location) {
            this.uuid = uuid;
            this.name = name;
            this.location = location;
            variables.put("TransportState", "NO_MEDIA_PRESENT");
            variables.put("CurrentTransportActions", "Play,Pause,Stop,Seek");
            variables.put("Volume", "40");
        }
    }

    public static final List<Renderer> RENDERERS = new CopyOnWriteArrayList<>();

    private Callbacks callbacks;

    public boolean isRunning() {
        return callbacks != null;
    }

    public void startSearching(Callbacks callbacks) {
        this.callbacks = callbacks;
        searchNow();
    }

    public void searchNow() {
        for (Renderer r : RENDERERS) callbacks.mediaRendererAdded(r.uuid, r.name, r.location);
    }

    public void stopSearching() {
        callbacks = null;
    }

    public void getInfo(String uuid) {
        Renderer r = find(uuid);
        if (r != null) for (Map.Entry<String, String> e : new ArrayList<>(r.variables.entrySet())) report(r, e.getKey(), e.getValue());
    }

    public void open2(String uuid, String uri, String didl) {
        Renderer r = command(uuid, "open " + uri);
        if (r == null) return;
        set(r, "AVTransportURI", uri);
        set(r, "CurrentTrackURI", uri);
        set(r, "TransportState", "STOPPED");
    }

    public void play(String uuid) {
        Renderer r = command(uuid, "play");
        if (r != null) set(r, "TransportState", "PLAYING");
    }

    public void pause(String uuid) {
        Renderer r = command(uuid, "pause");
        if (r != null) set(r, "TransportState", "PAUSED_PLAYBACK");
    }

    public void stop(String uuid) {
        Renderer r = command(uuid, "stop");
        if (r != null) set(r, "TransportState", "STOPPED");
    }

    public void seek(String uuid, String relTime) {
        command(uuid, "seek " + relTime);
    }

    public void getPositionInfo(String uuid) {
        Renderer r = find(uuid);
        if (r != null && r.variables.containsKey("RelTime")) report(r, "RelTime", r.variables.get("RelTime"));
    }

    public void setVolume(String uuid, String channel, int volume) {
        Renderer r = command(uuid, "volume " + channel + " " + volume);
        if (r != null) set(r, "Volume", String.valueOf(volume));
    }

    private Renderer command(String uuid, String command) {
        Renderer r = find(uuid);
        if (r != null) r.commands.add(command);
        return r;
    }

    private void set(Renderer r, String name, String value) {
        r.variables.put(name, value);
        report(r, name, value);
    }

    private void report(Renderer r, String name, String value) {
        Callbacks c = callbacks;
        if (c != null) c.mediaRendererStateVariableChanged(r.uuid, name, value);
    }

    private static Renderer find(String uuid) {
        for (Renderer r : RENDERERS) if (r.uuid.equals(uuid)) return r;
        return null;
    }
}
