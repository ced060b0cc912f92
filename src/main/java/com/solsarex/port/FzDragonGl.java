/*
 * Renders an animated, skinned model offscreen on a dedicated GL thread and hands each finished
 * image to callers as a Bitmap. load posts model loading and setup to that thread: setup makes an
 * ES 3 context current on a 1x1 pbuffer, uploads the mesh, a bone uniform buffer and four
 * textures, then drops the in-memory mesh arrays. frame stores the requested size, time and rise
 * under the lock, posts at most one render at a time and returns the newest finished bitmap.
 * render poses the bones, draws fill and outline passes into a multisampled framebuffer, resolves
 * and reads it back, then swaps the front and back bitmaps. A failure in load or render sets
 * failed and tears EGL down; release queues the same teardown behind pending work.
 */
package com.solsarex.port;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import static android.opengl.GLES30.*;

/**
 * Shenlong do jogo desenhado numa thread GL propria (EGL ES 3 em pbuffer):
 * skinning por bloco de uniformes, 4 texturas, MSAA ate 4x e contorno por
 * expansao ao longo da normal.
 */
final class FzDragonGl {

    static final float ASPECT = 1.2f;
    /**
     * VIEW_HEIGHT sets the size of the lift in render: at rise 0 the model is shifted by -(640 ×
     * 1.25) = -800 in z before projection.
     */
    static final float VIEW_HEIGHT = 640f, VIEW_CENTER_Z = 95f;
    private static final float FOV_HALF_TAN = 0.2217f;

    private static final String TAG = "FzDragon";
    /* teto de pixels lidos por quadro */
    private static final int MAX_PIXELS = 1_300_000;

    /**
     * Each vertex blends up to eight bone matrices, taking indices from two uvec4 sets and weights
     * from two vec4 sets. setup replaces the BONES token with the bone count. The outline offset
     * is uOutline × vertex alpha, so vertex alpha scales outline thickness per vertex. vScreenY
     * and vScreenX are taken before clip.y is negated. The negation makes glReadPixels, which
     * returns the bottom row first, fill the Bitmap upright. It also reverses triangle winding in
     * window space.
     */
    private static final String VERTEX = "#version 300 es\n"
            + "layout(location = 0) in vec3 aPosition;\n"
            + "layout(location = 1) in vec3 aNormal;\n"
            + "layout(location = 2) in vec2 aUv0;\n"
            + "layout(location = 3) in vec2 aUv1;\n"
            + "layout(location = 4) in vec4 aColor;\n"
            + "layout(location = 5) in uvec4 aBone0;\n"
            + "layout(location = 6) in uvec4 aBone1;\n"
            + "layout(location = 7) in vec4 aWeight0;\n"
            + "layout(location = 8) in vec4 aWeight1;\n"
            + "layout(std140) uniform Bones { mat4 uBones[BONES]; };\n"
            + "uniform mat4 uViewProjection;\n"
            + "uniform float uOutline;\n"
            + "uniform float uLift;\n"
            + "out vec2 vUv0;\n"
            + "out vec2 vUv1;\n"
            + "out vec3 vNormal;\n"
            + "out float vShade;\n"
            + "out float vScreenY;\n"
            + "out float vScreenX;\n"
            + "void main() {\n"
            + "    mat4 skin = uBones[aBone0.x] * aWeight0.x + uBones[aBone0.y] * aWeight0.y\n"
            + "            + uBones[aBone0.z] * aWeight0.z + uBones[aBone0.w] * aWeight0.w\n"
            + "            + uBones[aBone1.x] * aWeight1.x + uBones[aBone1.y] * aWeight1.y\n"
            + "            + uBones[aBone1.z] * aWeight1.z + uBones[aBone1.w] * aWeight1.w;\n"
            + "    vec4 position = skin * vec4(aPosition, 1.0);\n"
            + "    vec3 normal = normalize(mat3(skin) * aNormal);\n"
            + "    position.xyz += normal * (uOutline * aColor.a);\n"
            + "    position.z += uLift;\n"
            + "    vec4 clip = uViewProjection * position;\n"
            + "    vScreenY = clip.y / clip.w * 0.5 + 0.5;\n"
            + "    vScreenX = clip.x / clip.w;\n"
            + "    clip.y = -clip.y;\n"
            + "    gl_Position = clip;\n"
            + "    vUv0 = aUv0;\n"
            + "    vUv1 = aUv1;\n"
            + "    vNormal = normal;\n"
            + "    vShade = aColor.r;\n"
            + "}\n";

    /**
     * The outline pass outputs a dark tint, base × sss × 0.2. The fill pass uses half-Lambert
     * light shifted by (ilm.g × vShade − 0.5) and thresholded at 0.5, choosing between the sss
     * tint and full base, then scaled by ilm.a and the detail red channel. Texels with r ≥ 0.8 and
     * g, b ≤ 0.2 are replaced by a fixed red. Colour is premultiplied by fade. Example with uFade
     * 0.17: at vScreenY 0.085, fade = 0.5 and smoothstep gives 0.5. Where |vScreenX| is between
     * 0.70 and 0.98 it fades further.
     */
    private static final String FRAGMENT = "#version 300 es\n"
            + "precision mediump float;\n"
            + "uniform sampler2D uBase;\n"
            + "uniform sampler2D uSss;\n"
            + "uniform sampler2D uIlm;\n"
            + "uniform sampler2D uDetail;\n"
            + "uniform vec3 uLight;\n"
            + "uniform float uOutlinePass;\n"
            + "uniform float uFade;\n"
            + "in vec2 vUv0;\n"
            + "in vec2 vUv1;\n"
            + "in vec3 vNormal;\n"
            + "in float vShade;\n"
            + "in float vScreenY;\n"
            + "in float vScreenX;\n"
            + "out vec4 oColor;\n"
            + "void main() {\n"
            + "    vec3 base = texture(uBase, vUv0).rgb;\n"
            + "    vec3 sss = texture(uSss, vUv0).rgb;\n"
            + "    vec3 color;\n"
            + "    if (uOutlinePass > 0.5) {\n"
            + "        color = base * sss * 0.20;\n"
            + "    } else {\n"
            + "        vec4 ilm = texture(uIlm, vUv0);\n"
            + "        float light = dot(normalize(vNormal), uLight) * 0.5 + 0.5 + (ilm.g * vShade - 0.5);\n"
            + "        color = base * mix(sss, vec3(1.0), step(0.5, light));\n"
            + "        color *= ilm.a * texture(uDetail, vUv1).r;\n"
            + "        float eye = step(0.80, base.r) * step(base.g, 0.20) * step(base.b, 0.20);\n"
            + "        color = mix(color, vec3(1.0, 0.16, 0.10), eye);\n"
            + "    }\n"
            + "    float fade = clamp(vScreenY / uFade, 0.0, 1.0);\n"
            + "    fade = fade * fade * (3.0 - 2.0 * fade);\n"
            + "    fade *= 1.0 - smoothstep(0.70, 0.98, abs(vScreenX));\n"
            + "    oColor = vec4(color * fade, fade);\n"
            + "}\n";

    /* todo o GL roda nesta thread; o lock protege os pedidos de quadro e os bitmaps */
    private final HandlerThread thread = new HandlerThread("fz-dragao");
    /**
     * Every GL call goes through this handler, so setup, render and destroy run serially on one
     * thread that owns the context.
     */
    private final Handler handler;
    /**
     * Runs after each render attempt (including early returns and failures) and after a successful
     * load, so the owner can ask for the next frame.
     */
    private final Runnable onFrame;
    /**
     * Guards wantWidth/Height/Seconds/Rise, rendering, front and back, which the caller's thread
     * and the GL thread both touch.
     */
    private final Object lock = new Object();

    /**
     * destroy resets these three to the EGL "no" values, so a second destroy skips the EGL calls.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    /**
     * Written by load on the GL thread; setup nulls its vertex and texture arrays, and destroy
     * drops the whole reference.
     */
    private FzDragon.Model model;
    /**
     * Texture names in unit order base, sss, ilm, detail, matching the sampler units setup
     * assigns.
     */
    private final int[] textures = new int[4];
    /**
     * boneCount × 16 floats each: world holds posed bone matrices, skin holds each one multiplied
     * by its inverse bind matrix, the data uploaded to the Bones block.
     */
    private float[] world, skin;

    /**
     * Volatile because the GL thread writes these flags while the caller's thread reads them in
     * frame, failed and ready.
     */
    private volatile boolean released, ready, failed;

    private int indexCount;
    private boolean frontCcw;
    /**
     * Running time sum and frame count for the average logged every 240 renders.
     */
    private long renderNanos;
    private int renderCount;
    private int msaaFbo, resolveFbo, msaaColor, msaaDepth, resolveColor, program, vao;
    /**
     * targetWidth/Height start at 0, so the first target call always builds the framebuffers;
     * samples is fixed once by setup.
     */
    private int targetWidth, targetHeight, samples, bonesBuffer;
    /**
     * scratch is working space for FzDragon.worldMatrices; camera rewrites viewProjection every
     * frame.
     */
    private final float[] scratch = new float[16], viewProjection = new float[16];
    private int uViewProjection, uOutline, uOutlinePass, uLift, uLight, uFade;
    /**
     * Latest request from frame, copied by render under the lock before any GL work.
     */
    private int wantWidth, wantHeight;
    private float wantSeconds, wantRise;
    /**
     * Direct buffer of width × height × 4 bytes, reallocated by target whenever the size changes.
     */
    private ByteBuffer pixels;
    /**
     * front is what frame returns; back is the previous front, which render reuses when its size
     * still matches.
     */
    private Bitmap front, back;
    private FloatBuffer skinBuffer;
    /**
     * True from the moment frame posts a render until that render's finally block; it limits the
     * queue to one pending render.
     */
    private boolean rendering;

    /**
     * The thread starts here and the handler is bound to its looper, so load may be called right
     * after construction.
     */
    FzDragonGl(Runnable onFrame) {
        this.onFrame = onFrame;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /* projecao fixa da camera do jogo; so a razao de tela muda */
    private void camera(float aspect) {
        // Uploaded untransposed, so indices are column-major: clip x comes from model x, clip y
        // from model z (element 9), and w from model y (element 7). So uLift, added to z, moves
        // the model vertically on screen, and only element 0 changes with aspect.
        float[] matrix = viewProjection;
        Arrays.fill(matrix, 0f);
        matrix[0] = 4.5106f / aspect;
        matrix[9] = 4.5106f;
        matrix[13] = -428.50702f;
        matrix[6] = -1.0762864f;
        matrix[14] = 1202.823f;
        matrix[7] = -1f;
        matrix[15] = 1503.392f;
    }

    /**
     * Unbinds before destroying the surface and context, so the context is no longer current when
     * it is deleted. Also clears model, so later loads find nothing to draw.
     */
    private void destroy() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
        display = EGL14.EGL_NO_DISPLAY; context = EGL14.EGL_NO_CONTEXT; surface = EGL14.EGL_NO_SURFACE;
        model = null;
    }

    /**
     * Uploads raw bytes only; the caller sets the matching attribute pointers, which need the
     * layout of each array.
     */
    private static void bytes(int buffer, byte[] bytes) {
        glBindBuffer(GL_ARRAY_BUFFER, buffer);
        glBufferData(GL_ARRAY_BUFFER, bytes.length,
                ByteBuffer.wrap(bytes), GL_STATIC_DRAW);
    }

    /**
     * GL reads vertex data from a direct, native-order buffer, so the array is copied into one.
     * The attribute pointer is recorded in whichever VAO is bound, so setup binds the VAO first.
     */
    private static void floats(int buffer, int location, int size, float[] values) {
        glBindBuffer(GL_ARRAY_BUFFER, buffer);
        FloatBuffer data = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) data.put(values)).position(0);
        glBufferData(GL_ARRAY_BUFFER, values.length * 4, data, GL_STATIC_DRAW);
        glEnableVertexAttribArray(location);
        glVertexAttribPointer(location, size, GL_FLOAT, false, 0, 0);
    }

    /* vota o sentido da frente pelos triangulos voltados para cima (soma das
     * normais y >= 0,6), amostrando um a cada 13 e no maximo 4000 votos */
    private boolean frontIsCcw() {
        // Example: a=(0,0), b=(1,0), c=(0,1) in the (x, −z) plane give winding 1×1 − 0×0 = 1, a
        // vote for counter-clockwise. Those axes match window x and y after the shader's flip, and
        // the camera's depth comes from y, so upward normals face it. Indices are masked with
        // 0xffff because Java shorts are signed. Empty index arrays and ties both return true.
        int ccw = 0;
        int cw = 0;
        for (int i = 0; i + 2 < model.indices.length && ccw + cw < 4000; i += 39) {
            int a = model.indices[i] & 0xffff;
            int b = model.indices[i + 1] & 0xffff;
            int c = model.indices[i + 2] & 0xffff;
            if (model.normals[a * 3 + 1] + model.normals[b * 3 + 1] + model.normals[c * 3 + 1] < 0.6f) continue;
            float winding = (model.positions[b * 3] - model.positions[a * 3])
                    * (-model.positions[c * 3 + 2] - -model.positions[a * 3 + 2])
                    - (model.positions[c * 3] - model.positions[a * 3])
                    * (-model.positions[b * 3 + 2] - -model.positions[a * 3 + 2]);
            if (winding > 0) ccw++;
            else if (winding < 0) cw++;
        }
        return ccw >= cw;
    }

    /**
     * Example: fps 30, loopStart 60, loopEnd 120, seconds 5 gives frame 150, which wraps to 60 +
     * (90 % 60) = 90. The frame is truncated to a whole keyframe with no blending between
     * keyframes, then clamped to 0..frames−1. The buffer position is reset before and after put so
     * glBufferSubData reads from the start. Needs the context current and bonesBuffer allocated by
     * setup.
     */
    private void pose(float seconds) {
        float frame = Math.max(0f, seconds) * model.fps;
        if (frame >= model.loopEnd) {
            /* depois do fim do laco, repete de loopStart a loopEnd */
            int span = Math.max(1, model.loopEnd - model.loopStart);
            frame = model.loopStart + (int) ((frame - model.loopStart) % span);
        }
        int keyframe = Math.max(0, Math.min(model.frames - 1, (int) frame));
        FzDragon.worldMatrices(model, model.animation, keyframe * model.boneCount * FzDragon.TRS, world, scratch);

        for (int bone = 0; bone < model.boneCount; bone++) {
            FzDragon.multiply(world, bone * 16, model.inverseBind, bone * 16, skin, bone * 16);
        }
        ((Buffer) skinBuffer).position(0);
        ((Buffer) skinBuffer.put(skin)).position(0);
        glBindBuffer(GL_UNIFORM_BUFFER, bonesBuffer);
        glBufferSubData(GL_UNIFORM_BUFFER, 0, skin.length * 4, skinBuffer);
    }

    /**
     * Compiles both stages and links them. A failure in either throws with GL's info log, which
     * ends load through its catch.
     */
    private static int program(String vertexSource, String fragmentSource) {
        int vertex = shader(GL_VERTEX_SHADER, vertexSource);
        int fragment = shader(GL_FRAGMENT_SHADER, fragmentSource);
        int program = glCreateProgram();
        glAttachShader(program, vertex);
        glAttachShader(program, fragment);
        glLinkProgram(program);
        int[] status = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, status, 0);
        if (status[0] == 0) throw new IllegalStateException("programa: " + glGetProgramInfoLog(program));
        return program;
    }

    /* roda na thread GL, um quadro por vez; o resultado alterna entre dois
     * Bitmaps (front/back) */
    private void render() {
        // The request is copied under the lock and the rest runs without it, so frame can keep
        // returning front while a render is in progress.
        int width, height;
        float seconds, rise;
        synchronized (lock) { width = wantWidth; height = wantHeight; seconds = wantSeconds; rise = wantRise; }
        try {
            if (!ready || released) return;
            /* reduz a area ao teto de pixels, em medidas pares */
            float scale = (float) Math.min(1f, Math.sqrt((double) MAX_PIXELS / (width * height)));
            long started = System.nanoTime();
            // & ~1 clears the low bit to make the size even, and the floor of 8 matches the
            // minimum that frame accepts.
            width = Math.max(8, Math.round(width * scale) & ~1);
            height = Math.max(8, Math.round(height * scale) & ~1);
            target(width, height);
            pose(seconds);
            // The aspect comes from the scaled, evened size so it matches the target actually
            // drawn.
            camera((float) width / height);
            glBindFramebuffer(GL_FRAMEBUFFER, msaaFbo);
            glViewport(0, 0, width, height);
            glClearColor(0f, 0f, 0f, 0f);
            glClearDepthf(1f);
            glDepthMask(true);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            glEnable(GL_DEPTH_TEST);
            glDepthFunc(GL_LEQUAL);
            glDisable(GL_BLEND);
            glUseProgram(program);
            glUniformMatrix4fv(uViewProjection, 1, false, viewProjection, 0);
            // Smoothstep of rise: rise 0 gives −800, 0.5 gives −400, 1 gives 0, so the model rises
            // into place as rise approaches 1.
            float lift = -(1f - rise * rise * (3f - 2f * rise)) * VIEW_HEIGHT * 1.25f;
            glUniform1f(uLift, lift);
            glUniform3f(uLight, -0.45f, 0.62f, 0.64f);
            glUniform1f(uFade, 0.17f);
            // Units 0..3 must line up with the sampler uniforms setup set to 0..3.
            for (int texture = 0; texture < 4; texture++) {
                glActiveTexture(GL_TEXTURE0 + texture);
                glBindTexture(GL_TEXTURE_2D, textures[texture]);
            }
            // Rebinding point 0 each frame keeps the Bones block fed from bonesBuffer whatever
            // else touched that binding.
            glBindBufferBase(GL_UNIFORM_BUFFER, 0, bonesBuffer);
            glBindVertexArray(vao);
            /* contorno: segunda passada com as faces da frente descartadas e os
             * vertices empurrados ao longo da normal */
            glFrontFace(frontCcw ? GL_CCW : GL_CW);
            glDisable(GL_CULL_FACE);
            glUniform1f(uOutline, 0f);
            glUniform1f(uOutlinePass, 0f);
            glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, 0);
            glEnable(GL_CULL_FACE);
            glCullFace(GL_FRONT);
            glUniform1f(uOutline, 6f);
            glUniform1f(uOutlinePass, 1f);
            glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, 0);
            glBindVertexArray(0);
            /* resolve do MSAA num alvo simples e leitura sincrona */
            glBindFramebuffer(GL_READ_FRAMEBUFFER, msaaFbo);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, resolveFbo);
            // Resolves the samples into the single-sample target; both rectangles are the same
            // size, as a multisample resolve requires.
            glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL_COLOR_BUFFER_BIT, GL_NEAREST);
            glBindFramebuffer(GL_FRAMEBUFFER, resolveFbo);
            ((Buffer) pixels).position(0);
            glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
            // Checks for any GL error raised since the last check; throwing sends the failure to
            // the catch below, which stops rendering.
            int error = glGetError();
            if (error != GL_NO_ERROR) throw new IllegalStateException("erro do GL: 0x" + Integer.toHexString(error));
            Bitmap bitmap;
            synchronized (lock) { bitmap = back; }
            // Reuses the old front only when its size matches; otherwise allocates one, which can
            // throw OutOfMemoryError, also caught below.
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            ((Buffer) pixels).position(0);
            bitmap.copyPixelsFromBuffer(pixels);
            // The new bitmap becomes front and the old front becomes back, ready for reuse on the
            // next render.
            synchronized (lock) { back = front; front = bitmap; }
            /* media a cada 240 quadros no logcat */
            renderNanos += System.nanoTime() - started;
            if (++renderCount == 240) {
                /* ms com uma casa decimal */
                float avgMs = renderNanos / renderCount / 100_000L / 10f;
                Log.i(TAG, "Shenlong: " + width + "x" + height + ", "
                        + avgMs + " ms por quadro");
                renderNanos = 0L;
                renderCount = 0;
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "Shenlong do jogo parou de desenhar (fica o desenhado): " + e);
            // Clearing ready makes frame return null from now on, and failed() reports true.
            ready = false;
            failed = true;
            synchronized (lock) { back = null; front = null; }
            destroy();
        } finally {
            synchronized (lock) { rendering = false; }
            onFrame.run();
        }
    }

    /**
     * Runs on the GL thread after model is set. The 1x1 pbuffer exists only so the context can be
     * made current; drawing goes to the framebuffers built by target.
     */
    private void setup() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IllegalStateException("EGL");
        }
        int[] configAttributes = {
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE,
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            throw new IllegalStateException("sem configuracao ES 3");
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new IllegalStateException("contexto ES 3");
        }

        int[] integer = new int[1];
        glGetIntegerv(GL_MAX_UNIFORM_BLOCK_SIZE, integer, 0);
        // Each bone is a mat4 of 64 bytes: 120 bones need 7680 bytes, which must fit in one
        // uniform block.
        if (integer[0] < model.boneCount * 64) {
            throw new IllegalStateException("bloco de uniformes pequeno: " + integer[0]);
        }
        glGetIntegerv(GL_MAX_SAMPLES, integer, 0);
        // Clamped to 1..4, so MSAA never goes above 4x even when the device allows more.
        samples = Math.max(1, Math.min(4, integer[0]));

        program = program(
                VERTEX.replace("BONES", String.valueOf(model.boneCount)),
                FRAGMENT);
        uViewProjection = glGetUniformLocation(program, "uViewProjection");
        uOutline = glGetUniformLocation(program, "uOutline");
        uOutlinePass = glGetUniformLocation(program, "uOutlinePass");
        uLift = glGetUniformLocation(program, "uLift");
        uLight = glGetUniformLocation(program, "uLight");
        uFade = glGetUniformLocation(program, "uFade");
        glUseProgram(program);
        String[] samplers = {"uBase", "uSss", "uIlm", "uDetail"};
        for (int sampler = 0; sampler < 4; sampler++) {
            glUniform1i(glGetUniformLocation(program, samplers[sampler]), sampler);
        }
        // Block binding point 0 here matches the glBindBufferBase calls on bonesBuffer here and in
        // render.
        int block = glGetUniformBlockIndex(program, "Bones");
        glUniformBlockBinding(program, block, 0);

        int[] buffers = new int[8];
        glGenVertexArrays(1, buffers, 0);
        // vao is saved before glGenBuffers overwrites the same array with buffer names.
        vao = buffers[0];
        glBindVertexArray(vao);
        glGenBuffers(buffers.length, buffers, 0);
        floats(buffers[0], 0, 3, model.positions);
        floats(buffers[1], 1, 3, model.normals);
        floats(buffers[2], 2, 2, model.uv0);
        floats(buffers[3], 3, 2, model.uv1);
        bytes(buffers[4], model.colors);
        glEnableVertexAttribArray(4);
        // Colours are four normalised bytes per vertex; the shader uses red as vShade and alpha as
        // outline thickness.
        glVertexAttribPointer(4, 4, GL_UNSIGNED_BYTE, true, 4, 0);
        /* ossos como bytes UINT (indice), pesos UNORM tal e qual */
        bytes(buffers[5], model.boneIndex);
        // Bone indices use 8 bytes per vertex, 4 per attribute, read as integers so they can index
        // uBones.
        glEnableVertexAttribArray(5); glVertexAttribIPointer(5, 4, GL_UNSIGNED_BYTE, 8, 0);
        glEnableVertexAttribArray(6); glVertexAttribIPointer(6, 4, GL_UNSIGNED_BYTE, 8, 4);
        bytes(buffers[6], model.boneWeight);
        // Weights share the 8-byte layout but are normalised, so a byte of 255 becomes 1.0.
        glEnableVertexAttribArray(7); glVertexAttribPointer(7, 4, GL_UNSIGNED_BYTE, true, 8, 0);
        glEnableVertexAttribArray(8); glVertexAttribPointer(8, 4, GL_UNSIGNED_BYTE, true, 8, 4);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, buffers[7]);
        ShortBuffer indices = ByteBuffer.allocateDirect(model.indices.length * 2).order(ByteOrder.nativeOrder())
                .asShortBuffer();
        ((Buffer) indices.put(model.indices)).position(0);
        // Indices upload as 16-bit values and render draws them as GL_UNSIGNED_SHORT, so vertices
        // are limited to 65536.
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, model.indices.length * 2, indices, GL_STATIC_DRAW);
        indexCount = model.indices.length;
        glBindVertexArray(0);

        glGenBuffers(1, buffers, 0);
        bonesBuffer = buffers[0];
        glBindBuffer(GL_UNIFORM_BUFFER, bonesBuffer);
        // Allocated empty here; pose fills the whole block before each draw.
        glBufferData(GL_UNIFORM_BUFFER, model.boneCount * 64, null, GL_DYNAMIC_DRAW);
        glBindBufferBase(GL_UNIFORM_BUFFER, 0, bonesBuffer);
        world = new float[model.boneCount * 16];
        skin = new float[model.boneCount * 16];
        skinBuffer = ByteBuffer.allocateDirect(model.boneCount * 64).order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        glGenTextures(4, textures, 0);
        for (int texture = 0; texture < 4; texture++) {
            FzDragon.Texture source = model.textures[texture];
            glBindTexture(GL_TEXTURE_2D, textures[texture]);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, source.width, source.height, 0,
                    GL_RGBA, GL_UNSIGNED_BYTE, source.rgba);
            // Mipmaps are built from level 0 because the min filter samples between mip levels.
            glGenerateMipmap(GL_TEXTURE_2D);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
        }

        // Has to run before the next lines null indices, normals and positions, which it reads.
        frontCcw = frontIsCcw();
        model.textures = null;
        /* a malha ja esta na GPU: solta as copias em memoria */
        model.uv1 = model.uv0 = model.normals = model.positions = null;
        model.boneWeight = null; model.boneIndex = null; model.colors = null; model.indices = null;
        int error = glGetError();
        // One last error check covers every GL call in setup; it throws into load's catch.
        if (error != GL_NO_ERROR) throw new IllegalStateException("erro do GL na preparacao: 0x" + Integer.toHexString(error));
    }

    /**
     * Compiles one stage and throws with GL's info log on failure.
     */
    private static int shader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) throw new IllegalStateException("shader: " + glGetShaderInfoLog(shader));
        return shader;
    }

    /**
     * Only reallocates when the size changes. The old framebuffers and renderbuffers are deleted
     * before new ones replace them, and depth sits only on the multisampled target because the
     * resolve copies colour alone.
     */
    private void target(int width, int height) {
        if (width == targetWidth && height == targetHeight) return;
        int[] buffers = new int[2];
        if (msaaFbo != 0) {
            glDeleteFramebuffers(2, new int[]{msaaFbo, resolveFbo}, 0);
            glDeleteRenderbuffers(3, new int[]{msaaColor, msaaDepth, resolveColor}, 0);
        }
        glGenFramebuffers(2, buffers, 0);
        msaaFbo = buffers[0];
        resolveFbo = buffers[1];
        int[] renderbuffers = new int[3];
        glGenRenderbuffers(3, renderbuffers, 0);
        msaaColor = renderbuffers[0];
        msaaDepth = renderbuffers[1];
        resolveColor = renderbuffers[2];
        glBindRenderbuffer(GL_RENDERBUFFER, msaaColor);
        glRenderbufferStorageMultisample(GL_RENDERBUFFER, samples, GL_RGBA8, width, height);
        glBindRenderbuffer(GL_RENDERBUFFER, msaaDepth);
        glRenderbufferStorageMultisample(GL_RENDERBUFFER, samples, GL_DEPTH_COMPONENT24, width, height);
        glBindRenderbuffer(GL_RENDERBUFFER, resolveColor);
        glRenderbufferStorage(GL_RENDERBUFFER, GL_RGBA8, width, height);
        glBindFramebuffer(GL_FRAMEBUFFER, msaaFbo);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, msaaColor);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, msaaDepth);
        boolean msaaComplete = glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE;
        glBindFramebuffer(GL_FRAMEBUFFER, resolveFbo);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, resolveColor);
        if (!msaaComplete | glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("alvo de desenho incompleto");
        }
        targetWidth = width;
        targetHeight = height;
        // The readback buffer is sized here so it always matches the target that glReadPixels
        // reads.
        pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    }

    /** Se o carregamento ou o desenho falhou. */
    boolean failed() { return failed; }

    /** Ultimo quadro pronto, ou null antes do modelo carregar. */
    Bitmap frame(int width, int height, float seconds, float rise) {
        // Sizes under 8 return null, matching the floor render applies. While a render is running,
        // new requests are dropped, not queued. The caller gets the current front, which is null
        // before the first render.
        if (!ready || width < 8 || height < 8) return null;
        synchronized (lock) {
            /* um quadro por vez: so posta se a thread ja acabou o anterior */
            if (!rendering) {
                rendering = true;
                wantWidth = width;
                wantHeight = height;
                wantSeconds = seconds;
                wantRise = rise;
                handler.post(this::render);
            }
            return front;
        }
    }

    /** Carrega o modelo da primeira pasta que der certo e prepara a GPU na thread GL. */
    void load(File[] folders, File common, int gear) {
        // Posted so loading runs on the GL thread. The guard makes the call do nothing once a load
        // has succeeded or failed, or after release. Folders are tried in order. Only IOException
        // moves on to the next folder, and the last one is rethrown; an empty array throws its own
        // IOException.
        handler.post(() -> {
            if (ready || failed || released) return;
            long started = SystemClock.uptimeMillis();
            try {
                IOException last = null;
                for (File folder : folders) {
                    try { model = FzDragon.load(folder, common, gear); break; }
                    catch (IOException e) { last = e; }
                }
                if (model == null) throw last == null ? new IOException("sem pasta do jogo") : last;
                long loaded = SystemClock.uptimeMillis();
                setup();
                ready = true;
                Log.i(TAG, "Shenlong do jogo: " + model.vertexCount
                        + " vertices, " + model.boneCount + " ossos, " + model.frames + " quadros; leitura "
                        + (loaded - started) + " ms, GPU " + (SystemClock.uptimeMillis() - loaded)
                        + " ms, MSAA " + samples);
                // Signals the owner that frame will now return images, so it can request the first
                // one.
                onFrame.run();
            } catch (Exception | OutOfMemoryError e) {
                failed = true;
                model = null;
                Log.w(TAG, "Shenlong do jogo nao carregou (fica o desenhado): " + e);
                destroy();
            }
        });
    }

    /**
     * Also false after release or after any load or render failure.
     */
    boolean ready() { return ready; }

    /**
     * The flags flip at once, so frame returns null and any queued render returns early. Destroy
     * is posted after pending work, and quitSafely lets messages already due finish first.
     */
    void release() {
        released = true;
        ready = false;
        /* destroy roda na thread GL, depois do que ja estiver na fila */
        handler.post(() -> { destroy(); thread.quitSafely(); });
    }
}
