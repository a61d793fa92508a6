/*
 * Plain holder for one upcoming dose; postponed is a nullable Integer.
 */
package com.zallevio.pillbox.base;

import org.joda.time.DateTime;

public class NextPill {
	public DateTime time;
	public int repetition;
	public String name;
	public String units_str;
	public String name_only;
	public int pill;
	public Integer postponed;
}
