/*
 * Pairs a date string with a list of task data strings.
 */
package com.zalvadex.reportese;

import java.util.ArrayList;
import java.util.List;

public class taskCalendar
{
	public String _fecha;
	public final List<String> datos = new ArrayList<>();	
}
