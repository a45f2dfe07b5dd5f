/*
 * Maps an integer direction in degrees to one of several int constants by cutting the circle into
 * eight 45-degree sectors centred on 0, 45, 90 and so on up to 315. getDirectionIcon applies these
 * sectors to a single set of eight values. getDirectionIconForMode first picks one of fifteen sets
 * by mode (2, 3, 4, 5 or any other) and then by status (0, 3 or 4; 1; or any other), and applies
 * the same sectors. Both methods are static and read no shared state, so calls can come in any
 * order.
 */
package app.voice;

public abstract class DirectionIcons {
	/**
	 * Because direct is an int compared with half-degree bounds, each sector covers whole degrees:
	 * 0–22, 23–67, 68–112, 113–157, 158–202, 203–247, 248–292, 293–337 (the final else) and 338
	 * upward. For example, 45 fails the first two tests and matches 22.5 < 45 <= 67.5, returning
	 * 2131493001.
	 */
	public static int getDirectionIcon(int direct){
		// Left unassigned on purpose: every chain below ends in an else, so the compiler can prove
		// it is set before the return.
		int drawable ;
		if(direct >= 0 && direct <= 22.5) {
			drawable = 2131493003;
		}else if (direct  > 337.5) {
			drawable = 2131493003;
		}else if (direct > 22.5 && direct <= 67.5) {
			drawable = 2131493001;
		}else if (direct  > 67.5 && direct <= 112.5) {
			drawable = 2131493000;
		}else if (direct  > 112.5 && direct <= 157.5) {
			drawable = 2131493002;
		}else if (direct > 157.5 && direct <= 202.5) {
			drawable = 2131493004;
		}else if (direct  > 202.5 && direct <= 247.5) {
			drawable = 2131493007;
		}else if (direct  > 247.5 && direct <= 292.5) {
			drawable = 2131493005;
		}else {
			// negative directions end up here as well
			drawable = 2131493006;
		}

		return drawable;
	}
	
	/**
	 * Uses the same sector boundaries as getDirectionIcon, but the result comes from a table
	 * chosen by mode first and then by status inside that mode's case. Any mode other than 2 to 5,
	 * for instance 0, 1 or -1, uses the default case.
	 */
	public static int getDirectionIconForMode(int mode, int direct, int status){
		int drawable;
		// one icon per 45 degree sector, picked by mode and status
		switch (mode) {
		case 2:
			// Status 3, 0 and 4 share one table and 1 has its own; any other value,
			// including 2 or a negative, falls to the last table of the mode.
			if (status == 3 || status == 0 || status == 4) {
				// Within each table the eight constants are consecutive integers assigned to
				// sectors out of numeric order (here 2131361856 to 2131361863), so a result cannot
				// be computed as a base plus the sector index.
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361857;
				} else if (direct > 337.5) {
					drawable = 2131361857;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361858;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361856;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361861;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361860;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361862;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361863;
				} else {
					drawable = 2131361859;
				}
			} else if (status == 1) {
				// Example: mode 2, status 1, direct 100 skips the first status test, enters here
				// and matches 67.5 < 100 <= 112.5, giving 2131361864.
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361865;
				} else if (direct > 337.5) {
					drawable = 2131361865;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361866;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361864;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361869;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361868;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361870;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361871;
				} else {
					drawable = 2131361867;
				}
			} else {
				// Status 2, 5, -1 and any other value outside 0, 1, 3 and 4 end here, so an
				// unknown status code gets this table rather than an error.
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361849;
				} else if (direct > 337.5) {
					drawable = 2131361849;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361850;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361848;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361853;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361852;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361854;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361855;
				} else {
					drawable = 2131361851;
				}
			}
			// Each case ends in break; without it the next mode's code would run and overwrite
			// drawable.
			break;
		// Mode 3 repeats the three-way status split and the sector chain of mode 2 with its own
		// constants. A change to a boundary has to be made in all fifteen chains to keep them in
		// step.
		case 3:
			if (status == 3 || status == 0 || status == 4) {
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361833;
				} else if (direct > 337.5) {
					drawable = 2131361833;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361834;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361832;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361837;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361836;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361838;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361839;
				} else {
					drawable = 2131361835;
				}
			} else if (status == 1) {
				// Example: mode 3, status 1, direct 0 matches the first test and returns
				// 2131361841.
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361841;
				} else if (direct > 337.5) {
					drawable = 2131361841;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361842;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361840;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361845;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361844;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361846;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361847;
				} else {
					drawable = 2131361843;
				}
			} else {
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361825;
				} else if (direct > 337.5) {
					drawable = 2131361825;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361826;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361824;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361829;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361828;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361830;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361831;
				} else {
					drawable = 2131361827;
				}
			}
			break;
		// Example: mode 4, status 0, direct 90 takes the first table and returns 2131361808.
		case 4:
			if (status == 3 || status == 0 || status == 4) {
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361809;
				} else if (direct > 337.5) {
					drawable = 2131361809;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361810;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361808;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361813;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361812;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361814;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361815;
				} else {
					drawable = 2131361811;
				}
			} else if (status == 1) {
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361817;
				} else if (direct > 337.5) {
					drawable = 2131361817;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361818;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361816;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361821;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361820;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361822;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361823;
				} else {
					drawable = 2131361819;
				}
			} else {
				// Example: mode 4, status 2, direct 180 falls to this table and matches 157.5 <
				// 180 <= 202.5, returning 2131361804.
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361801;
				} else if (direct > 337.5) {
					drawable = 2131361801;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361802;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361800;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361805;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361804;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361806;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361807;
				} else {
					drawable = 2131361803;
				}
			}
			break;
		// Example: mode 5, status 4, direct 338 fails the first test, passes direct > 337.5 and
		// returns 2131361897.
		case 5:
			if (status == 3 || status == 0 || status == 4) {
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361897;
				} else if (direct > 337.5) {
					drawable = 2131361897;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361898;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361896;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361901;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361900;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361902;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361903;
				} else {
					drawable = 2131361899;
				}
			} else if (status == 1) {
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361905;
				} else if (direct > 337.5) {
					drawable = 2131361905;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361906;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361904;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361909;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361908;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361910;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361911;
				} else {
					drawable = 2131361907;
				}
			} else {
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361889;
				} else if (direct > 337.5) {
					drawable = 2131361889;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361890;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361888;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361893;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361892;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361894;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361895;
				} else {
					drawable = 2131361891;
				}
			}
			break;

		// Reached for every mode not listed above. It still ends in break, so a case added after
		// it would not be entered by fall-through.
		default:
			if (status == 3 || status == 0 || status == 4) {
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361881;
				} else if (direct > 337.5) {
					drawable = 2131361881;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361882;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361880;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361885;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361884;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361886;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361887;
				} else {
					drawable = 2131361883;
				}
			} else if (status == 1) {
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361914;
				} else if (direct > 337.5) {
					drawable = 2131361914;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361915;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361913;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361918;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361917;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361919;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361920;
				} else {
					drawable = 2131361916;
				}
			} else {
				// Example: mode 0, status 2, direct 350 matches direct > 337.5 and returns
				// 2131361873, the same value as 0–22 in this table.
				if (direct >= 0 && direct <= 22.5) {
					drawable = 2131361873;
				} else if (direct > 337.5) {
					drawable = 2131361873;
				} else if (direct > 22.5 && direct <= 67.5) {
					drawable = 2131361874;
				} else if (direct > 67.5 && direct <= 112.5) {
					drawable = 2131361872;
				} else if (direct > 112.5 && direct <= 157.5) {
					drawable = 2131361877;
				} else if (direct > 157.5 && direct <= 202.5) {
					drawable = 2131361876;
				} else if (direct > 202.5 && direct <= 247.5) {
					drawable = 2131361878;
				} else if (direct > 247.5 && direct <= 292.5) {
					drawable = 2131361879;
				} else {
					drawable = 2131361875;
				}
			}
			break;
		}
		
		// Example: mode 3, status 4, direct 300 uses the first table of case 3 and returns
		// its else value.
		return drawable;
	}
}
