// Stand-in for the maker's library org.corebounce (not available): marks a HID device driver.
package org.corebounce.ui.hid;

public interface IHIDDriver {
}
