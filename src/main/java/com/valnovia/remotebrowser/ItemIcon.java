/*
 * Maps the icon identifiers exchanged with RemoteBrowserWrapperJNI to Java enum constants and
 * back. Each constant takes its integer from a getter on that class when the enum initializes, so
 * the numbers come from that class and not from declaration order. swigValue() turns a constant
 * into its integer, and swigToEnum turns an integer back, first by direct index and then by
 * search. The constructors share a counter in SwigNext, so a constant declared without a value
 * would take the number after its predecessor.
 */
package com.valnovia.remotebrowser;

public enum ItemIcon {
  eItemIconNone(RemoteBrowserWrapperJNI.eItemIconNone_get()),
  eItemIconFavorites(RemoteBrowserWrapperJNI.eItemIconFavorites_get()),
  eItemIconIRadio(RemoteBrowserWrapperJNI.eItemIconIRadio_get()),
  eItemIconFMRadio(RemoteBrowserWrapperJNI.eItemIconFMRadio_get()),
  eItemIconUSB(RemoteBrowserWrapperJNI.eItemIconUSB_get()),
  eItemIconIPod(RemoteBrowserWrapperJNI.eItemIconIPod_get()),
  eItemIconUPNP(RemoteBrowserWrapperJNI.eItemIconUPNP_get()),
  eItemIconSamba(RemoteBrowserWrapperJNI.eItemIconSamba_get()),
  eItemIconTuneIn(RemoteBrowserWrapperJNI.eItemIconTuneIn_get()),
  eItemIconSirius(RemoteBrowserWrapperJNI.eItemIconSirius_get()),
  eItemIconSpotify(RemoteBrowserWrapperJNI.eItemIconSpotify_get()),
  eItemIconPandora(RemoteBrowserWrapperJNI.eItemIconPandora_get()),
  eItemIconRhapsody(RemoteBrowserWrapperJNI.eItemIconRhapsody_get()),
  eItemIconNapster(RemoteBrowserWrapperJNI.eItemIconNapster_get()),
  eItemIconFlickr(RemoteBrowserWrapperJNI.eItemIconFlickr_get()),
  eItemIconLineIn(RemoteBrowserWrapperJNI.eItemIconLineIn_get()),
  eItemIconSettings(RemoteBrowserWrapperJNI.eItemIconSettings_get()),
  eItemIconHome(RemoteBrowserWrapperJNI.eItemIconHome_get()),
  eItemIconFolder(RemoteBrowserWrapperJNI.eItemIconFolder_get()),
  eItemIconAudio(RemoteBrowserWrapperJNI.eItemIconAudio_get()),
  eItemIconVideo(RemoteBrowserWrapperJNI.eItemIconVideo_get()),
  eItemIconPicture(RemoteBrowserWrapperJNI.eItemIconPicture_get()),
  eItemIconHourglass(RemoteBrowserWrapperJNI.eItemIconHourglass_get()),
  eItemIconCheckbox(RemoteBrowserWrapperJNI.eItemIconCheckbox_get()),
  eItemIconCount(RemoteBrowserWrapperJNI.eItemIconCount_get()),
  eItemIconBluetooth(RemoteBrowserWrapperJNI.eItemIconBluetooth_get()),
  eItemIconAirPlay(RemoteBrowserWrapperJNI.eItemIconAirPlay_get()),
  eItemIconTidal(RemoteBrowserWrapperJNI.eItemIconTidal_get()),
  eItemIconPlaylists(RemoteBrowserWrapperJNI.eItemIconPlaylists_get()),
  eItemIconMultiroom(RemoteBrowserWrapperJNI.eItemIconMultiroom_get()),
  eItemIconRecentlyPlayed(RemoteBrowserWrapperJNI.eItemIconRecentlyPlayed_get()),
  eItemIconCDRom(RemoteBrowserWrapperJNI.eItemIconCDRom_get()),
  eItemIconAirable(RemoteBrowserWrapperJNI.eItemIconAirable_get()),
  eItemIconAirableRadios(RemoteBrowserWrapperJNI.eItemIconAirableRadios_get()),
  eItemIconAirableFeeds(RemoteBrowserWrapperJNI.eItemIconAirableFeeds_get()),
  eItemIconMusicLibrary(RemoteBrowserWrapperJNI.eItemIconMusicLibrary_get()),
  eItemIconQoboz(RemoteBrowserWrapperJNI.eItemIconQoboz_get()),
  eItemIconDeezer(RemoteBrowserWrapperJNI.eItemIconDeezer_get()),
  eItemIconHighResAudio(RemoteBrowserWrapperJNI.eItemIconHighResAudio_get()),
  eItemIconIHeartRadio(RemoteBrowserWrapperJNI.eItemIconIHeartRadio_get()),
  eItemIconGDIInternetRadio(RemoteBrowserWrapperJNI.eItemIconGDIInternetRadio_get()),
  eItemIconCBSInternetRadio(RemoteBrowserWrapperJNI.eItemIconCBSInternetRadio_get()),
  eItemIconBBCInternetRadio(RemoteBrowserWrapperJNI.eItemIconBBCInternetRadio_get()),
  eItemIconNPRInternetRadio(RemoteBrowserWrapperJNI.eItemIconNPRInternetRadio_get()),
  eItemIconCategories(RemoteBrowserWrapperJNI.eItemIconCategories_get()),
  eItemIconOnDemand(RemoteBrowserWrapperJNI.eItemIconOnDemand_get()),
  eItemIconServices(RemoteBrowserWrapperJNI.eItemIconServices_get()),
  eItemIconMediaPlayer(RemoteBrowserWrapperJNI.eItemIconMediaPlayer_get()),
  eItemIconEqualization(RemoteBrowserWrapperJNI.eItemIconEqualization_get()),
  eItemIconAlarmEnabled(RemoteBrowserWrapperJNI.eItemIconAlarmEnabled_get()),
  eItemIconAlarmDisabled(RemoteBrowserWrapperJNI.eItemIconAlarmDisabled_get()),
  eItemIconAlarmModify(RemoteBrowserWrapperJNI.eItemIconAlarmModify_get()),
  eItemIconPodcasts(RemoteBrowserWrapperJNI.eItemIconPodcasts_get()),
  eItemIconSCInternetRadio(RemoteBrowserWrapperJNI.eItemIconSCInternetRadio_get()),
  eItemIconL365InternetRadio(RemoteBrowserWrapperJNI.eItemIconL365InternetRadio_get()),
  eItemIconSleepSounds(RemoteBrowserWrapperJNI.eItemIconSleepSounds_get()),
  eItemIconCalmRadio(RemoteBrowserWrapperJNI.eItemIconCalmRadio_get()),
  eItemIconAmazonMusic(RemoteBrowserWrapperJNI.eItemIconAmazonMusic_get());
  
  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the integer as an array index first: if the constant at index 18 has value 18, it is
   * returned without a scan. Bounds are checked before indexing, so negative or too-large values
   * go straight to the search.
   */
  public static ItemIcon swigToEnum(int swigValue) {
    ItemIcon[] swigValues = ItemIcon.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    // When values do not line up with declaration order, this linear scan returns the first
    // constant that holds the value.
    for (ItemIcon swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // An integer that no constant holds is rejected here instead of being mapped to a default such
    // as eItemIconNone.
    throw new IllegalArgumentException("No enum " + ItemIcon.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ItemIcon() {
    // Only a constant declared without arguments uses this constructor, and it takes the number
    // after the previous constant.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ItemIcon(int swigValue) {
    this.swigValue = swigValue;
    // Moving the counter past this value means that after a constant with value 5, a following
    // argument-free constant would get 5 + 1 = 6.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ItemIcon(ItemIcon swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter lives in a nested holder class because an enum constructor may not read or write
   * the enum's own non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
