/*
 * Holds a date label and the list of task strings grouped under it.
 */
package com.zalvadex.reportese;

import java.util.ArrayList;
import java.util.List;

public class grupo_tarea
{
	public String _fecha_g;
	public final List<String> _detalle_tarea = new ArrayList<>();
	public grupo_tarea(String fecha_g)
	{
		this._fecha_g = fecha_g;
	}
}
