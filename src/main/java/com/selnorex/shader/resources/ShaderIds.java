/*
 * Collects int identifiers for shader source files as named constants, grouped in the nested
 * MaterialIds class, so callers refer to a shader by name instead of repeating a raw number.
 */
package com.selnorex.shader.resources;

/**
 * Raw resource ids of the shader sources.
 */
public final class ShaderIds {

    /**
     * Most materials have a fragment and a vertex entry. specular_mask, toon, simple_alpha and
     * bumpmap_material have only a fragment entry, and bumpmap_phong_material has a single entry
     * with neither suffix.
     */
    public static final class MaterialIds {

        /**
         * Each value is a static final int literal, a compile-time constant that javac copies into
         * every class that reads it, so a changed value takes effect there only after those
         * classes are recompiled.
         */
        public static final int masked_material_fragment = 2131099661;
        public static final int masked_material_vertex = 2131099662;
        public static final int simple_material_fragment = 2131099673;
        public static final int simple_material_vertex = 2131099674;
        public static final int skybox_material_fragment = 2131099675;
        public static final int skybox_material_vertex = 2131099676;
        public static final int diffuse_material_fragment = 2131099656;
        public static final int diffuse_material_vertex = 2131099657;
        public static final int phong_material_fragment = 2131099670;
        public static final int phong_material_vertex = 2131099671;
        public static final int specular_mask_material_fragment = 2131099677;
        public static final int bumpmap_phong_material = 2131099649;
        public static final int bumpmap_material_fragment = 2131099648;
        public static final int sphere_material_fragment = 2131099678;
        public static final int sphere_material_vertex = 2131099679;
        public static final int copy_material_fragment = 2131099652;
        public static final int copy_material_vertex = 2131099653;
        public static final int toon_material_fragment = 2131099680;
        public static final int gouraud_material_fragment = 2131099658;
        public static final int gouraud_material_vertex = 2131099659;
        public static final int simple_alpha_material_fragment = 2131099672;
        public static final int particle_material_fragment = 2131099668;
        public static final int particle_material_vertex = 2131099669;
        public static final int video_material_fragment = 2131099681;
        public static final int video_material_vertex = 2131099682;
        public static final int cube_map_material_fragment = 2131099654;
        public static final int cube_map_material_vertex = 2131099655;
        public static final int color_picker_material_fragment = 2131099650;
        public static final int color_picker_material_vertex = 2131099651;
    }
}
