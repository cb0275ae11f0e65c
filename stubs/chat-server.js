// Stand-in for the chat service that ChatClient talks to (the real one can't be had here):
// the signed chat-token API and the socket.io chat server, plus admin calls for tests and the
// example. One HTTPS server on 127.0.0.1:443 serves all three.
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');
const { Server } = require('socket.io');

const APP_ID = process.env.CHAT_APP_ID || 'standin-app';
const APP_SECRET = process.env.CHAT_APP_SECRET || 'standin-secret';
const PORT = Number(process.env.CHAT_PORT || 443);
const CHAT_DOMAIN = 'chat.video-host.example';
const TOKEN_PARAMS = ['appId', 'channelId', 'origin', 'role', 'timestamp', 'userId'];

const tokens = new Set();

function send(res, status, body) {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
}

function tokenAnswer(query) {
    const missing = TOKEN_PARAMS.concat('sign').find((name) => !query.get(name));
    if (missing) {
        return { code: 400, message: 'missing parameter ' + missing };
    }
    if (query.get('appId') !== APP_ID) {
        return { code: 401, message: 'invalid appId' };
    }
    const signed = APP_SECRET + TOKEN_PARAMS.map((name) => name + query.get(name)).join('') + APP_SECRET;
    const sign = crypto.createHash('md5').update(signed, 'utf8').digest('hex').toUpperCase();
    if (query.get('sign') !== sign) {
        return { code: 403, message: 'invalid sign' };
    }
    const token = crypto.randomBytes(16).toString('hex');
    tokens.add(token);
    return {
        code: 200,
        data: { token, chatDomain: CHAT_DOMAIN, roomId: query.get('channelId'), childRoomEnabled: 'N' },
    };
}

async function roomSockets(room) {
    return io.in(room).fetchSockets();
}

// Admin calls: POST /admin/<room>/event (body: event JSON), /admin/<room>/disconnect (server-side
// disconnect), /admin/<room>/drop (connections cut without a disconnect packet).
async function admin(action, room, body) {
    if (action === 'event') {
        const event = JSON.parse(body);
        event.time = Date.now();
        io.to(room).emit('message', JSON.stringify(event));
    } else if (action === 'disconnect') {
        io.in(room).disconnectSockets(true);
    } else if (action === 'drop') {
        (await roomSockets(room)).forEach((socket) => socket.conn.transport.socket.terminate());
    } else {
        return false;
    }
    return true;
}

function handle(req, res) {
    const url = new URL(req.url, 'https://localhost');
    if (url.pathname === '/live/v3/channel/common/get-chat-token') {
        send(res, 200, tokenAnswer(url.searchParams));
        return;
    }
    const parts = url.pathname.split('/');
    if (req.method !== 'POST' || parts.length !== 4 || parts[1] !== 'admin') {
        send(res, 404, { code: 404, message: 'not found' });
        return;
    }
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
        admin(parts[3], decodeURIComponent(parts[2]), body)
            .then((done) => send(res, done ? 200 : 404, { code: done ? 200 : 404 }))
            .catch((e) => send(res, 400, { code: 400, message: e.message }));
    });
}

const server = https.createServer({
    pfx: fs.readFileSync(path.join(__dirname, 'standin.p12')),
    passphrase: 'standin',
}, handle);
const io = new Server(server, { transports: ['websocket'] });

io.use((socket, next) => {
    next(tokens.has(socket.handshake.query.token) ? undefined : new Error('invalid token'));
});

io.on('connection', (socket) => {
    socket.on('message', async (data, ack) => {
        let event;
        try {
            event = JSON.parse(data);
        } catch (e) {
            return;
        }
        const values = event.values || [];
        if (event.EVENT === 'LOGIN') {
            const user = { nick: values[0], pic: values[1], userId: values[2], roomId: event.roomId };
            socket.data.user = user;
            socket.join(user.roomId);
            const inRoom = await roomSockets(user.roomId);
            const sessions = inRoom.filter((s) => s.data.user && s.data.user.userId === user.userId).length;
            if (typeof ack === 'function') {
                ack('200' + Math.min(sessions, 9) + '0');
            }
            io.to(user.roomId).emit('message', JSON.stringify({
                EVENT: 'LOGIN', user, onlineUserNumber: inRoom.length, time: Date.now(),
            }));
        } else if (event.EVENT === 'SPEAK' && socket.data.user) {
            io.to(socket.data.user.roomId).emit('message', JSON.stringify({
                EVENT: 'SPEAK', id: crypto.randomUUID(), time: Date.now(), values, user: socket.data.user,
            }));
        }
    });
});

server.listen(PORT, '127.0.0.1', () => console.log('chat stand-in listening on 127.0.0.1:' + PORT));
