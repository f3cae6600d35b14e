// Stand-in for the Paper API (see README): one named profile value, such as the textures.
package com.destroystokyo.paper.profile;

public record ProfileProperty(String name, String value) {
}
