package neutron.core.module.mods.mumblelink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import neutron.core.features.mumblelink.LinkedMem;
import neutron.core.game.RenderAccess;
import neutron.spi.port.G2mMumblePose;
import org.junit.jupiter.api.Test;

/** Poses from look angles and from the camera matrix, written into Mumble's block and read back. */
class LinkPoseTest {
    private static RenderAccess.Vec vec(double x, double y, double z) throws Exception {
        Constructor<RenderAccess.Vec> make = RenderAccess.Vec.class.getDeclaredConstructor(
                double.class, double.class, double.class);
        make.setAccessible(true);
        return make.newInstance(x, y, z);
    }

    @Test
    void publishesAvatarAndCameraPoses() throws Exception {
        // Yaw 90 looks west (-X), level.
        G2mMumblePose.Pose avatar = LinkPose.fromEntity(vec(10, 65.62, -4), 90f, 0f);
        assertEquals(-1.0, avatar.frontX, 1e-9);
        assertEquals(1.0, avatar.topY, 1e-9);

        // Camera turned to look along -X (a 90 degree turn about Y), standing 4 blocks behind the
        // render origin along the view, as in third person.
        float[] matrix = {0, 0, 1, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, -4, 1};
        FloatBuffer modelview = FloatBuffer.wrap(matrix);
        G2mMumblePose.Pose camera = LinkPose.fromCamera(modelview, 10, 65.62, -4);
        assertEquals(14.0, camera.x, 1e-6);
        assertEquals(-1.0, camera.frontX, 1e-6);
        assertEquals(1.0, camera.topY, 1e-6);

        ByteBuffer block = ByteBuffer.allocate(LinkedMem.SIZE).order(ByteOrder.nativeOrder());
        LinkedMem link = new LinkedMem(block);
        link.publish(avatar, camera, "Steve", "play.example.net");
        assertEquals(2, block.getInt(0), "version");
        assertEquals(1, block.getInt(4), "tick");
        assertEquals(-10f, block.getFloat(8), 1e-6, "x is mirrored for Mumble");
        assertEquals(-14f, block.getFloat(1068), 1e-5, "camera position");
        assertEquals('S', block.getInt(1104), "identity");
        assertEquals("play.example.net".length(), block.getInt(2128));
        link.stop();
        assertEquals(0, block.getInt(0));
    }
}
