package com.telbetra.web_min;

import com.telbetra.web.AgmCmd;

import java.util.ArrayList;
import java.util.List;

/**
 * Static, so the same handlers serve every request and session.
 */
public class My_Vars {

	/** cmd handlers in registration order; dispatch stops at the first that answers */
	public static List<AgmCmd> cmds = new ArrayList<>();
}
