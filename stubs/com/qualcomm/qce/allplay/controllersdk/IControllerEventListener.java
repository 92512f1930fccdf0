// Stand-in for the Qualcomm AllPlay controller SDK (AllPlay speakers; not served here): the events a controller gets.
package com.qualcomm.qce.allplay.controllersdk;

public interface IControllerEventListener {
    void onDeviceAdded(Device device);
    void onDeviceRemoved(Device device);
    void onDeviceConnectionStateChanged(Device device, ConnectionState connectionState);
    void onDeviceDisplayNameChanged(Device device, String displayName);
    UserPassword onDevicePasswordRequested(Device device);
    void onDeviceBatteryStatusChanged(Device device, boolean isCharging, int charge, int min, int max);
    void onDeviceAutoUpdateChanged(Device device, boolean isAutoUpdateEnabled);
    void onDeviceUpdateAvailable(Device device);
    void onDeviceUpdateStatusChanged(Device device, UpdateStatus updateStatus);
    void onDeviceUpdateProgressChanged(Device device, double updateProgress);
    void onDeviceUpdateStarted(Device device);
    void onDeviceUpdatePhysicalRebootRequired(Device device);
    void onZoneAdded(Zone zone);
    void onZoneRemoved(Zone zone);
    void onZoneIDChanged(Zone zone, String oldID);
    void onZoneControlsEnabledChanged(Zone zone);
    void onZonePlayersListChanged(Zone zone);
    void onZonePlaybackError(Zone zone, int index, Error error, String description);
    void onZonePlayerStateChanged(Zone zone, PlayerState playerState);
    void onPlaylistChanged(Playlist playlist);
    void onPlaylistLoopStateChanged(Playlist playlist, LoopMode loopMode);
    void onPlaylistShuffleStateChanged(Playlist playlist, ShuffleMode shuffleMode);
    void onPlayerDisplayNameChanged(Player player, String newDisplayName);
    void onPlayerVolumeEnabledChanged(Player player, boolean volumeEnabled);
    void onPlayerPartyModeEnabledChanged(Player player, boolean partyModeEnabledFlag);
    void onPlayerInterruptibleChanged(Player player, boolean interruptibleFlag);
    void onPlayerVolumeStateChanged(Player player, int volume);
    void onPlayerInputSelectorChanged(Player player, String inputSelectorId);
    void onOnboardingStateChanged(String macAddress, OnboardingState onboardingState);
}
