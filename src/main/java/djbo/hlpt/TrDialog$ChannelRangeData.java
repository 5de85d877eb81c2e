/*
 * Holds one channel's start and end values for a set of blend modes, together with their limits
 * and defaults. The constructor loads saved values keyed by channel name and first mode, such as
 * chan_grad_from_Red0, and resetToDefaults puts the defaults back.
 */
package djbo.hlpt;

class TrDialog$ChannelRangeData {
  final int[] modes;
  final int minValue;
  final int maxValue;
  private final int defaultFrom;
  private final int defaultTo;
  int fromValue;
  int toValue;

  TrDialog$ChannelRangeData(TrDialog dialog, String channel, int[] modes, int minValue, int maxValue, int defaultFrom, int defaultTo) {
    this.modes = modes;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.defaultFrom = defaultFrom;
    this.defaultTo = defaultTo;
    this.fromValue = PFileManager.getIntClamped("chan_grad_from_" + channel + modes[0], defaultFrom, minValue, maxValue);
    this.toValue = PFileManager.getIntClamped("chan_grad_to_" + channel + modes[0], defaultTo, minValue, maxValue);
  }

  final void resetToDefaults() {
    this.fromValue = this.defaultFrom;
    this.toValue = this.defaultTo;
  }
}
