/*
 * Checks the Node-style modules that require gives inside ScriptEngine: buffer, events, process,
 * path and util, plus null for an unknown name. Each script joins several results with "|" or ";",
 * so each expected string lists the results in the script's order.
 */
package com.torsavik.service

import com.torsavik.service.script.ScriptEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NodeModulesTest {

    private fun js(src: String) = ScriptEngine.run(Host.app(), src)

    @Test
    fun scriptRequiresEachModule() {
        val r = js("""
            var B = require('buffer'), E = require('events').EventEmitter, proc = require('process'),
                path = require('path'), util = require('util');
            var e = new E(), got = [];
            e.on('x', function (v) { got.push(v) });
            e.emit('x', 7);
            [B.from('hé').length, got[0], proc.platform, path.extname('a.tar.gz'),
             util.format('%s=%d', 'n', 3), require('nope') === null].join('|')
        """)
        // "hé" is 3 bytes in UTF-8, extname keeps only the part after the last dot of "a.tar.gz",
        // and require('nope') gives null.
        assertEquals("3|7|android|.gz|n=3|true", r)
    }

    @Test
    fun hrtimeGivesSecondsAndNanoseconds() {
        val before = System.nanoTime()
        // hrtime gives [seconds, nanoseconds]; put back together, the value must fall between two
        // System.nanoTime readings, which ties it to the same clock.
        val r = js("var h = require('process').hrtime(); String(h[0] * 1e9 + h[1])")!!.toLong()
        assertTrue(r in before..System.nanoTime())
    }

    @Test
    fun utilFormatFillsPlaceholdersAndKeepsTheRest() {
        val r = js("""
            var f = require('util').format;
            [f('%s 100%%', 'a'), f('%s and %s', 'a'), f('%d|%i', '42.9', -3.5), f('a', 1, 2),
             f('%%s %x', 'b'), f()].join(';')
        """)
        // A missing argument leaves "%s" as it is; %d and %i truncate "42.9" and -3.5 to 42 and
        // -3; extra arguments are added with spaces; "%%" becomes "%", an unknown "%x" stays, and
        // "b" is added at the end; f() gives "".
        assertEquals("a 100%;a and %s;42|-3;a 1 2;%s %x b;", r)
    }

    @Test
    fun eventEmitterRegistersOnceRemovesAndReportsListeners() {
        val r = js("""
            var e = new (require('events').EventEmitter)(), log = [];
            function a(v) { log.push('a' + v) }
            e.on('x', a).once('x', function (v) { log.push('once' + v) });
            var first = e.emit('x', 1), count = e.listeners('x').length;
            e.emit('x', 2);
            e.off('x', a);
            var afterOff = e.emit('x', 3);
            e.on('y', a).on('z', a).removeAllListeners('y');
            var z = e.emit('z', 4);
            e.removeAllListeners();
            [log.join(','), first, count, afterOff, e.emit('y', 5), z, e.emit('z', 6), e.emit('never')].join('|')
        """)
        // Emit 1 runs a and then the once listener, which is removed, so count is 1; emit 2 runs a
        // only; after off, emit 3 finds no listener and gives false; removing "y" leaves "z", so
        // emit 4 runs a and gives true; after removeAllListeners(), every emit gives false.
        assertEquals("a1,once1,a2,a4|true|1|false|false|true|false|false", r)
    }

    @Test
    fun bufferMasksBytesAndDecodesText() {
        val r = js("""
            var B = require('buffer');
            [B.from([256, -1, 65]).join(','), B.alloc(2, 257).join(','),
             B.concat([B.from([1]), 'x', B.from([300])]).join(','),
             B.__decorate(B.from('héllo')).toString(), B.isBuffer(B.alloc(1))].join('|')
        """)
        // Bytes are kept to 0–255, so 256 becomes 0, -1 becomes 255, fill 257 becomes 1 and 300
        // becomes 44; the plain string in concat adds nothing, and toString of the __decorate
        // result gives back "héllo".
        assertEquals("0,255,65|1,1|1,44|héllo|true", r)
    }

    @Test
    fun pathSplitsNamesAtTheirEdges() {
        val r = js("""
            var p = require('path');
            [p.basename('/x/a.txt', '.txt'), p.basename('C:\\d\\b.js'), p.dirname('a'), p.dirname('/x/y'),
             p.extname('.bashrc'), p.extname('/d.x/file'), p.join('a/', '/b'), p.join('', ''),
             p.resolve('/a/b', '/c', 'd'), p.resolve('/a/b', '../c')].join('|')
        """)
        // basename removes a given extension and also splits at backslashes; dirname of a bare
        // name is "."; a name that starts with a dot, or a dot that appears only in a directory,
        // gives no extension; join merges the doubled slash, and empty parts join to ""; resolve
        // starts again at each absolute part and applies "..".
        assertEquals("a|b.js|.|/x|||a/b||/c/d|/a/c", r)
    }
}
