/*
 * Hooks three kinds of point in class_310 to tie the early loading window to the client. One hook
 * replaces the result of method_24287 with a fixed title. Another runs after every method_1574
 * call: it closes the early window and passes the instance to two client helpers. Two optional
 * shutdown hooks close the window and set the shutdown flag in ClientExitOnDisconnect.
 */
package hu.PelneRen.minewild.mixin.client;

import hu.PelneRen.minewild.client.AutoConnectController;
import hu.PelneRen.minewild.client.ClientExitOnDisconnect;
import hu.PelneRen.minewild.prelaunch.EarlyLoadingWindow;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brands the client window and closes the early splash once the real game finishes loading.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class MinecraftClientMixin {
	private static final String WINDOW_TITLE = "MINEWILD";

	/**
	 * HEAD plus cancellable plus setReturnValue means the original body never runs, so callers
	 * always receive WINDOW_TITLE.
	 */
	@Inject(method = "method_24287", at = @At("HEAD"), cancellable = true)
	private void minewild$windowTitle(CallbackInfoReturnable<String> cir) {
		cir.setReturnValue(WINDOW_TITLE);
	}

	/**
	 * TAIL placement runs after the target's own body, so the helpers see whatever state that body
	 * left.
	 */
	@Inject(method = "method_1574", at = @At("TAIL"))
	private void minewild$autoConnect(CallbackInfo ci) {
		EarlyLoadingWindow.close();
		class_310 client = (class_310) (Object) this;
		// Each helper has its own try, so an exception from AutoConnectController still lets
		// ClientExitOnDisconnect run; the exception is dropped without logging.
		try {
			AutoConnectController.tick(client);
		} catch (RuntimeException ignored) {
			// A failing helper must not interrupt the rest of the tick.
		}
		try {
			ClientExitOnDisconnect.handleTick(client);
		} catch (RuntimeException ignored) {
			// A failing helper must not interrupt the rest of the tick.
		}
	}

	/**
	 * require = 0 lets the mixin apply even if this target is missing; both shutdown hooks do the
	 * same two steps, so either entry marks shutdown.
	 */
	@Inject(method = "method_1592", at = @At("HEAD"), require = 0)
	private void minewild$markShutdownRequested(CallbackInfo ci) {
		EarlyLoadingWindow.close();
		ClientExitOnDisconnect.markShutdownRequested();
	}

	@Inject(method = "close", at = @At("HEAD"), require = 0)
	private void minewild$markShutdownRequestedOnClose(CallbackInfo ci) {
		EarlyLoadingWindow.close();
		ClientExitOnDisconnect.markShutdownRequested();
	}
}
