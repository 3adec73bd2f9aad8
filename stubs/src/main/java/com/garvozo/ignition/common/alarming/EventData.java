// Stand-in for the gateway host (com.garvozo.ignition): the data of an alarm event transition, e.g. who acknowledged.
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.config.BasicPropertySet;

public class EventData extends BasicPropertySet {
}
