// Stand-in of the Facebook Graph API and the VK API for this machine: not the real networks.
// It serves only the endpoints that helpers.SocialGrabber calls, from the users of a JSON data file
// (default: social-data.json beside it) that access tokens name. What is posted on a wall is kept
// in memory and comes back when that wall's posts are read.
// Start: node stubs/social-networks.js [data-file]  (port: SOCIAL_STUB_PORT, default 8089, on 127.0.0.1)
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(process.argv[2] || path.join(__dirname, 'social-data.json'), 'utf8'));
const port = Number(process.env.SOCIAL_STUB_PORT || 8089);
let nextPostId = 1;

for (const network of Object.values(data)) {
  for (const [id, user] of Object.entries(network.users)) {
    user.posts = (user.posts || []).map((post) => ({ id: String(nextPostId++), owner: id, from: id, likes: [], comments: [], ...post }));
  }
}

function userOf(network, accessToken) {
  const id = network.tokens[accessToken];
  return id === undefined ? null : { id, ...network.users[id] };
}

function post(network, ownerId, fromId, message) {
  const owner = network.users[ownerId];
  if (!owner) return null;
  const wallPost = { id: String(nextPostId++), owner: ownerId, from: fromId, message, likes: [], comments: [] };
  owner.posts.unshift(wallPost);
  return wallPost;
}

// Graph API: /me, /me/friends, /me/subscribers, /{id}/posts, POST /{id}/feed
function facebook(network, route, params, method) {
  const me = userOf(network, params.access_token);
  if (!me) return [400, { error: { message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } }];
  const profile = (id) => {
    const user = network.users[id] || {};
    return { id, name: user.name, gender: user.gender, locale: user.locale, email: user.email,
      picture: { data: { url: user.picture } }, birthday: user.birthday, relationship_status: user.relationship_status };
  };
  const [id, edge] = route.split('/').filter(Boolean);
  const userId = id === 'me' ? me.id : id;
  if (method === 'POST' && edge === 'feed') {
    const wallPost = post(network, userId, me.id, params.message);
    return wallPost ? [200, { id: userId + '_' + wallPost.id }] : [404, { error: { message: 'Unknown user ' + userId, code: 803 } }];
  }
  if (id === 'me' && !edge) return [200, profile(me.id)];
  if (id === 'me' && edge === 'friends') {
    return [200, { data: (me.friends || []).map(profile), summary: { total_count: (me.friends || []).length } }];
  }
  if (id === 'me' && edge === 'subscribers') return [200, { data: (me.subscribers || []).map(profile) }];
  if (edge === 'posts' && network.users[userId]) {
    return [200, { data: network.users[userId].posts.map((p) => ({
      id: p.owner + '_' + p.id, from: { id: p.from }, message: p.message,
      likes: { data: p.likes.map((like) => ({ id: like })), summary: { total_count: p.likes.length } },
      comments: { data: p.comments.map((c) => ({ from: { id: c.from }, message: c.message, like_count: c.likes || 0 })) },
    })) }];
  }
  return [404, { error: { message: 'Unknown path ' + route, code: 803 } }];
}

// VK API: users.get, friends.get, users.getFollowers, wall.get, wall.getComments, wall.post
function vkontakte(network, route, params) {
  const me = userOf(network, params.access_token);
  if (!me) return [200, { error: { error_code: 5, error_msg: 'User authorization failed: invalid access_token' } }];
  const profile = (id) => {
    const user = network.users[id] || {};
    return { id: Number(id), first_name: user.first_name, last_name: user.last_name, sex: user.sex,
      bdate: user.bdate, photo_100: user.photo_100, relation: user.relation };
  };
  const list = (ids) => ({ count: (ids || []).length, items: (ids || []).map(profile) });
  const ownerId = params.owner_id || me.id;
  const owner = network.users[ownerId];
  switch (route.replace(/^\//, '')) {
    case 'users.get': return [200, { response: [profile(me.id)] }];
    case 'friends.get': return [200, { response: list(me.friends) }];
    case 'users.getFollowers': return [200, { response: list(me.followers) }];
    case 'wall.get':
      if (!owner) break;
      return [200, { response: { count: owner.posts.length, items: owner.posts.map((p) => ({
        id: Number(p.id), owner_id: Number(p.owner), from_id: Number(p.from), text: p.message,
        likes: { count: p.likes.length }, comments: { count: p.comments.length } })) } }];
    case 'wall.getComments': {
      const wallPost = owner && owner.posts.find((p) => p.id === String(params.post_id));
      if (!wallPost) break;
      return [200, { response: { count: wallPost.comments.length, items: wallPost.comments.map((c) => ({
        from_id: Number(c.from), text: c.message, likes: { count: c.likes || 0 } })) } }];
    }
    case 'wall.post': {
      const wallPost = post(network, String(ownerId), me.id, params.message);
      if (!wallPost) break;
      return [200, { response: { post_id: Number(wallPost.id) } }];
    }
  }
  return [200, { error: { error_code: 100, error_msg: 'One of the parameters specified was missing or invalid' } }];
}

http.createServer((request, response) => {
  let body = '';
  request.on('data', (chunk) => { body += chunk; });
  request.on('end', () => {
    const url = new URL(request.url, 'http://localhost');
    const params = Object.fromEntries(new URLSearchParams(body || url.search));
    const [, networkName, ...rest] = url.pathname.split('/');
    const route = '/' + rest.join('/');
    let result = [404, { error: { message: 'Unknown network ' + networkName } }];
    if (networkName === 'facebook') result = facebook(data.facebook, route, params, request.method);
    if (networkName === 'vkontakte') result = vkontakte(data.vkontakte, route, params);
    response.writeHead(result[0], { 'Content-Type': 'application/json; charset=utf-8' });
    response.end(JSON.stringify(result[1]));
  });
}).listen(port, '127.0.0.1', () => console.log('social networks stand-in listening on 127.0.0.1:' + port));
