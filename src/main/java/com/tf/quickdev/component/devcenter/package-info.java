/**
 * Registers this package as a module with view path "devcenter".
 */
@Module(viewPath = "devcenter")
package com.tf.quickdev.component.devcenter;

import com.tf.quickdev.mvc.anno.Module;
