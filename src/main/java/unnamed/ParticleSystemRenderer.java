/*
 * OpenGL ES 1.x renderer that draws a glowing particle burst as textured quads. emitParticles
 * revives pooled particles, or creates new ones, and adds them to a copy-on-write live list. Each
 * onDrawFrame draws every live particle, advances its position, fades its life and moves dead ones
 * into the synchronized recycle pool. Life doubles as the quad's alpha, and additive blending
 * makes overlaps brighten. The time passed to the latest emitParticles call sets the size of every
 * drawn quad.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.evlaria.home.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ParticleSystemRenderer implements GLSurfaceView.Renderer {

    private final String tag = "ParticleSystemRenderer";

    private Random random = new Random();
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private Context context;

    private float time;
    /**
     * Live particles drawn each frame; being copy-on-write, adds from emitParticles and removals
     * in the draw loop each work on their own copy of the backing array.
     */
    private List<Particle> particles = new CopyOnWriteArrayList<Particle>();
    /**
     * Pool of dead particles for reuse; taking from it and returning to it are both done inside
     * synchronized blocks on the list.
     */
    private ArrayList<Particle> recycledParticles = new ArrayList<Particle>();

    /**
     * Divides velocity into a per-frame step: with 50 the divisor is 500, so a velocity of 250
     * moves a particle 0.5 units per frame.
     */
    private float timeScale = 50.0f;
    /**
     * Added to each particle's z only when drawing, placing quads 40 units further away; it does
     * not change velocity.
     */
    private float gravity = -40.0f;

    private float[] texCoords = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };

    private float particleSize = 2.0f;

    public ParticleSystemRenderer(Context context) {
        this.context = context;
    }

    class Particle {
        private boolean alive;
        private float life;
        private float lifeDecay;
        private float red;
        private float green;
        private float blue;
        private float x;//x位置
        private float y;//y位置
        private float z;//z位置
        private float vx;//x方向上的速度
        private float vy;//y方向上的速度
        private float vz;//z方向上的速度
        private float ax;//x方向上的加速度
        private float ay;//y方向上的加速度
        private float az;//z方向上的加速度
    }

    private FloatBuffer createFloatBuffer(float[] data) {
        // a float has 4 bytes so we allocate for each coordinate 4 bytes
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());

        // allocates the memory from the byte buffer
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();

        // fill the buffer with the data
        floatBuffer.put(data);

        // set the cursor position to the beginning of the buffer
        floatBuffer.position(0);

        return floatBuffer;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // 由于所有的粒子都使用一个纹理，所以只需要在这个地方对纹理坐标buffer进行赋值
        texCoordBuffer = createFloatBuffer(texCoords);

        // clear Screen and Depth Buffer
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Reset The Current Modelview Matrix
        gl.glLoadIdentity();

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

        // Moves everything 10 units into the screen; with gravity, a particle still at z = 0 is
        // drawn at z = -50, inside the 0.1 to 200 depth range set in onSurfaceChanged.
        gl.glTranslatef(0.0f, 0.0f, -10.0f);

        updateParticles(gl);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glFinish();
    }


    private void updateParticles(GL10 gl) {
        // Indexed loop so a dead particle can be removed in place; remove(i--) steps back so the
        // element shifted into slot i is not skipped.
        for (int i = 0; i < particles.size(); i++) {
            Particle p = particles.get(i);
            if (p.alive) {
                float x = p.x;
                float y = p.y;
                float z = p.z + gravity;
                // Half-width grows with the last emit time: time 0.5 gives 0.5 * 3.2 + 2 = 3.6, a
                // quad 7.2 units wide.
                float extent = time * 3.2f + particleSize;
                float[] vertices = {
                        // Mapping x, y to a rectangle (0, 0) will be middle of the screen
                        x + extent, y + extent, z,
                        x + extent, y - extent, z,
                        x - extent, y + extent, z,
                        x - extent, y - extent, z
                };

                // Life is the alpha, so a particle fades as it decays.
                gl.glColor4f(p.red, p.green, p.blue, p.life);

                vertexBuffer = createFloatBuffer(vertices);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

                // Position moves after drawing, so this frame shows the old position;
                // emitParticles zeroes the accelerations, so velocity stays constant.
                p.x += p.vx / (timeScale * 10.0f);
                p.y += p.vy / (timeScale * 10.0f);
                p.z += p.vz / (timeScale * 10.0f);
                p.vx += p.ax;
                p.vy += p.ay;
                p.vz += p.az;

                // Example: lifeDecay 0.503 takes life from 1.0 to 0.497, then to -0.006 on the
                // next frame, when the particle is removed and pooled.
                p.life -= p.lifeDecay;
                if (p.life < 0.0f) {
                    particles.remove(i--);
                    synchronized (recycledParticles) {
                        recycledParticles.add(p);
                    }
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Height 0 is raised to 1 so the aspect ratio below never divides by zero.
        if (height == 0) {
            height = 1;
        }

        gl.glViewport(0, 0, width, height);

        // Select Projection
        gl.glMatrixMode(GL10.GL_PROJECTION);

        // Reset The Projection Matrix
        gl.glLoadIdentity();

        GLU.gluPerspective(gl, 45.0f, ((float) width / (float) height), 0.1f, 200.0f);

        // Select The Modelview Matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // ClearScreen(黑色)
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // Enables Smooth Shading
        gl.glShadeModel(GL10.GL_SMOOTH);

        // Disables Depth Testing
        gl.glDisable(GL10.GL_DEPTH_TEST);

        // Source-alpha by one blending adds each particle's colour onto what is already drawn, so
        // overlaps glow brighter; with depth testing off, no quad hides another.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);//发光效果

        loadTexture(gl, this.context);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                GL10.GL_NICEST);
    }

    public void loadTexture(GL10 gl, Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_particle);

        gl.glEnable(GL10.GL_TEXTURE_2D);

        int[] textureIds = new int[1];
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        bitmap.recycle();
    }

    public void emitParticles(int needParticleNum, float time, int red, int green, int blue) {
        this.time = time;

        AppLogger.debug(tag, "needParticleNum = " + needParticleNum + ", recycledParticleList.size() = "
                + recycledParticles.size() + ", particleList.size() = " + particles.size());

        for (int i = 0; i < needParticleNum; i++) {
            Particle implParticle = null;
            //查看是否有回收的粒子，如果有::取出之后使用后清除；
            synchronized (recycledParticles) {
                // Reuses the oldest pooled particle when there is one; a new particle is allocated
                // only when the pool is empty.
                if (recycledParticles.size() != 0) {
                    implParticle = recycledParticles.get(0);
                    recycledParticles.remove(0);
                }
            }
            //如果为null；则新建一个；
            if (implParticle == null) {
                implParticle = new Particle();
            }
            /**
             对相关的属性进行调整
             */
            implParticle.alive = true;
            implParticle.life = 1.0f;
            // nextInt(10) yields 0 to 9 and % 100 leaves it unchanged, so decay ranges from 0.003
            // to 9 / 8 + 0.003 = 1.128 per frame.
            implParticle.lifeDecay = (random.nextInt(10) % 100) / 8.0f + 0.003f;

            // Colour channels arrive as 0 to 255 and are scaled to GL's 0 to 1, so 128 becomes
            // about 0.502.
            implParticle.red = (float)red/255;
            implParticle.green = (float)green/255;
            implParticle.blue = (float)blue/255;

            // Even indices start 0 to 9 units right of centre, odd ones 0 to 9 units left.
            implParticle.x = i % 2 == 0 ? random.nextInt(10) * 1.0f : random.nextInt(10) * -1.0f;
            implParticle.y = 0;
            implParticle.z = 0;

            //自由运动的扩散效果
            implParticle.vx = ((random.nextInt(100) % 50) - 26.0f) * 10.0f;
            // nextInt(100) % 50 gives 0 to 49, so vy and vz span -250 to 240, while vx just above
            // uses -26 and spans -260 to 230.
            implParticle.vy = ((random.nextInt(100) % 50) - 25.0f) * 10.0f;
            implParticle.vz = ((random.nextInt(100) % 50) - 25.0f) * 10.0f;
            implParticle.ax = 0.0f;
            implParticle.ay = 0.0f;
            implParticle.az = 0.0f;

            particles.add(implParticle);//将粒子添加到particleList
        }
    }
}
