/*
 * Turns one attribute JSON object into display text. The nested attribute class reads a type code
 * from "t" and content from "cont", and stores the content as string values: four labelled energy
 * figures for ENER, one value otherwise. Its toString and getUnit pass those values to converter,
 * which scales them and names the unit. The base class only keeps the parsed source object in
 * json.
 */
package com.ixralor.goods;

import android.content.Context;

import org.json.JSONObject;

public class container {
    /**
     * Source object; only the parsing constructor of attribute sets it, the shorter constructors
     * leave it null.
     */
    protected JSONObject json;

    static final class attribute extends container {
        private Context ctx;
        private protocol.attrType type;
        /**
         * For ENER there are always four slots in fixed order: calories, proteins, fats, carbs;
         * for every other type there is one slot.
         */
        private String[] values;
        private String[] labels;
        /**
         * Set only when "cont" is a JSON object; toString prints it for an attribute with no type
         * when info.isDebug() is true.
         */
        private JSONObject contJson;

        public String[] getValues() { return values; }
        public protocol.attrType getType() { return type; }
        /**
         * The unit follows the size of values[0], so it matches the scaling toString applies.
         */
        public String getUnit() { return converter.getUnit( ctx, this ); }

        public void setValues(String[] v) { values = v; }
        public void setType(protocol.attrType t) { type = t; }

        /**
         * The two short constructors leave type and values null, so toString returns "" until
         * setValues is called.
         */
        public attribute() {}
        public attribute(Context ctx) { this.ctx = ctx; }
		/**
		 * Parse JSONObject and load it to attribute
		 * */
		public attribute(Context context, JSONObject jObj) {
			this.ctx = context;
			this.json = jObj;

			// When "t" is missing or empty, type stays null and toString treats the attribute as
			// unknown.
			final String strType = (String)util.getShitFromJsonObj(jObj, "t", String.class, null);
			if ( util.isStrNotEmpty(strType) )
				type = protocol.getAttrByStr( strType );

			Object cont = util.getShitFromJsonObj(jObj, "cont", Object.class, null);
			if ( protocol.attrType.ENER == type ) {
				// Energy figures may sit in a nested "cont" object or directly on the outer
				// object.
				JSONObject jCont = (cont instanceof JSONObject)
					? (JSONObject)cont : json;

				Object enC = util.getShitFromJsonObj(jCont, "en_c", Object.class, null);
				Object enCC = util.getShitFromJsonObj(jCont, "en_cc", Object.class, null);
				Object enF = util.getShitFromJsonObj(jCont, "en_f", Object.class, null);
				Object enP = util.getShitFromJsonObj(jCont, "en_p", Object.class, null);
				// A missing key leaves its slot and label null, and toString skips that slot; for
				// example only "en_p": 12 gives values {null, "12", null, null}.
				values = new String[4];
				labels = new String[values.length];
				if ( enCC != null ) {
					values[0] = String.valueOf(enCC);
					labels[0] = ctx.getResources().getString( R.string.calories );
				}
				if ( enP != null ) {
					values[1] = String.valueOf(enP);
					labels[1] = ctx.getResources().getString( R.string.proteins );
				}
				if ( enF != null ) {
					values[2] = String.valueOf(enF);
					labels[2] = ctx.getResources().getString( R.string.fats );
				}
				if ( enC != null ) {
					values[3] = String.valueOf(enC);
					labels[3] = ctx.getResources().getString( R.string.carb );
				}
			} else if ( cont instanceof String ) {
				values = new String[1];
				values[0] = (String)cont;
			} else if ( cont instanceof JSONObject ) {
				JSONObject contObj = (JSONObject)cont;
				String name = (String)util.getShitFromJsonObj(contObj, "n");
				values = new String[1];
				values[0] = name;
				contJson = contObj;
			} else {
				values = new String[1];
				values[0] = String.valueOf(cont);
			}
		}

		@Override
		public String toString() {
			if ( values != null ) {
				String value = (values != null && values.length > 0) ? values[0] : "";
				// ENER is let through with an empty first slot because that slot holds calories,
				// which may be absent while other figures exist.
				if (util.isStrNotEmpty(value) || protocol.attrType.ENER == type) {
					// A null type means "t" gave no type; the else branch shows the content object
					// in debug mode and "null" otherwise.
					if (type != null) {
						switch (type) {
							case VOL:
								try {
									double vol = Double.valueOf(value);
									return converter.vol( ctx, vol );
								} catch ( NumberFormatException e) { return ""; }
							case WEIGHT:
								try {
									double weight = Double.valueOf(value);
									return converter.weight( ctx, weight, true );
								} catch ( NumberFormatException e) { return ""; }
								// EXPR converts hours to the largest fitting unit and breaks to
								// the shared return, while VOL, WEIGHT and ENER return inside the
								// switch.
								case EXPR:
								try {
									double expr = Double.valueOf(value);
									value = converter.expire(ctx, expr);
								}catch ( NumberFormatException e) {
									try {
										int expr = Integer.valueOf(value);
										value = converter.expire( ctx, expr );
									} catch (NumberFormatException e2) { return ""; }
								}
								break;
							case ENER:
								String result = "";
								if (values != null && labels != null) {
									// Each present energy value adds one HTML line, rounded to a
									// whole number. For example, "250.6" gives "<br>&emsp;label:
									// 251".
									for (int i = 0, length = values.length; i < length; i++) {
										String aValue = values[i];
										if ( util.isStrNotEmpty(aValue) ) {
											double enValue = Double.valueOf(aValue);
											result += String.format("<br>&emsp;%s: %.0f", i < labels.length ? labels[i] : "", enValue);
										}
									}
								}
								return result;
						}
					} else
						value = info.isDebug() ? ("unknown attr: " + contJson) : "null";
				} else
					value = "";

				// Types with no case in the switch reach here and return the raw first value
				// unchanged.
				return value;
			} else
				return "";
		}
    }

} // container class
